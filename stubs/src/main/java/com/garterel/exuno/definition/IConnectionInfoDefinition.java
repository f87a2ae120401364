// Stand-in for ExUno (the maker's data-collection library): the description of a collector's connection parameters.
package com.garterel.exuno.definition;

import java.util.Collection;

/**
 * Describes the connection parameters a data collector reads from its ConnectionInfo.
 */
public interface IConnectionInfoDefinition {

    Collection<IParameterDefinition> getParameterDefinitions();
}

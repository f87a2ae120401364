// Stand-in for ExUno (the maker's data-collection library): a connection parameter description a collector builds.
package com.garterel.exuno.definition;

import java.util.Collection;
import java.util.List;

/**
 * A plain connection info definition.
 */
public class ExUnoConnectionInfoDefinition implements IConnectionInfoDefinition {

    private final List<IParameterDefinition> parameterDefinitions;

    public ExUnoConnectionInfoDefinition(Collection<? extends IParameterDefinition> parameterDefinitions) {
        this.parameterDefinitions = List.copyOf(parameterDefinitions);
    }

    @Override
    public Collection<IParameterDefinition> getParameterDefinitions() {
        return parameterDefinitions;
    }
}

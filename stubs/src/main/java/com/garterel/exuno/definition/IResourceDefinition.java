// Stand-in for ExUno (the maker's data-collection library): the description of a resource type.
package com.garterel.exuno.definition;

import java.util.Collection;

/**
 * Describes a resource type with its metrics and events.
 */
public interface IResourceDefinition {

    String getType();

    String getTypeLabel();

    Collection<IMetricDefinition> getMetricDefinitions();

    Collection<IEventDefinition> getEventDefinitions();
}

// Stand-in for ExUno (the maker's data-collection library): the description of what a collector returns.
package com.garterel.exuno.definition;

import com.garterel.exuno.common.DefinitionNotFoundException;

import java.util.Collection;

/**
 * Describes the resources, relationships and errors a data collector returns.
 */
public interface ICollectionResultDefinition {

    Collection<IResourceDefinition> getResourceDefinitions();

    Collection<IRelationshipDefinition> getRelationshipDefinitions();

    Collection<IErrorDefinition> getErrorDefinitions();

    /** The definition of a metric of a resource type; throws DefinitionNotFoundException when unknown. */
    IMetricDefinition getMetricDefinition(String resourceType, String metricType) throws DefinitionNotFoundException;
}

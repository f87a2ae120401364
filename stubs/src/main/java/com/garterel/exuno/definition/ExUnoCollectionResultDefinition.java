// Stand-in for ExUno (the maker's data-collection library): a collection result description a collector builds.
package com.garterel.exuno.definition;

import com.garterel.exuno.common.DefinitionNotFoundException;

import java.util.Collection;
import java.util.List;

/**
 * A plain collection result definition.
 */
public class ExUnoCollectionResultDefinition implements ICollectionResultDefinition {

    private final List<IResourceDefinition> resourceDefinitions;
    private final List<IRelationshipDefinition> relationshipDefinitions;
    private final List<IErrorDefinition> errorDefinitions;

    public ExUnoCollectionResultDefinition(Collection<? extends IResourceDefinition> resourceDefinitions,
                                           Collection<? extends IRelationshipDefinition> relationshipDefinitions,
                                           Collection<? extends IErrorDefinition> errorDefinitions) {
        this.resourceDefinitions = List.copyOf(resourceDefinitions);
        this.relationshipDefinitions = List.copyOf(relationshipDefinitions);
        this.errorDefinitions = List.copyOf(errorDefinitions);
    }

    @Override
    public Collection<IResourceDefinition> getResourceDefinitions() {
        return resourceDefinitions;
    }

    @Override
    public Collection<IRelationshipDefinition> getRelationshipDefinitions() {
        return relationshipDefinitions;
    }

    @Override
    public Collection<IErrorDefinition> getErrorDefinitions() {
        return errorDefinitions;
    }

    @Override
    public IMetricDefinition getMetricDefinition(String resourceType, String metricType) {
        return resourceDefinitions.stream()
                .filter(resource -> resource.getType().equals(resourceType))
                .flatMap(resource -> resource.getMetricDefinitions().stream())
                .filter(metric -> metric.getType().equals(metricType))
                .findFirst()
                .orElseThrow(() -> new DefinitionNotFoundException(
                        "No metric definition of type [" + metricType + "] on resource type [" + resourceType + "]"));
    }
}

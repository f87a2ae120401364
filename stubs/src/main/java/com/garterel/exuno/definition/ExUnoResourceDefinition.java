// Stand-in for ExUno (the maker's data-collection library): a resource description a collector builds.
package com.garterel.exuno.definition;

import java.util.Collection;
import java.util.List;

/**
 * A plain resource definition.
 */
public class ExUnoResourceDefinition implements IResourceDefinition {

    private final String type;
    private final String typeLabel;
    private final List<IMetricDefinition> metricDefinitions;
    private final List<IEventDefinition> eventDefinitions;

    public ExUnoResourceDefinition(String type, String typeLabel,
                                   Collection<? extends IMetricDefinition> metricDefinitions,
                                   Collection<? extends IEventDefinition> eventDefinitions) {
        this.type = type;
        this.typeLabel = typeLabel;
        this.metricDefinitions = List.copyOf(metricDefinitions);
        this.eventDefinitions = List.copyOf(eventDefinitions);
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getTypeLabel() {
        return typeLabel;
    }

    @Override
    public Collection<IMetricDefinition> getMetricDefinitions() {
        return metricDefinitions;
    }

    @Override
    public Collection<IEventDefinition> getEventDefinitions() {
        return eventDefinitions;
    }
}

// Stand-in for ExUno (the maker's data-collection library): an event description a collector builds.
package com.garterel.exuno.definition;

import com.garterel.exuno.result.IResourceEvent;

/**
 * A plain event definition.
 */
public class ExUnoEventDefinition implements IEventDefinition {

    private final String type;
    private final String typeLabel;
    private final IResourceEvent.Severity severity;
    private final String recommendation;

    /** Severity and recommendation may be null. */
    public ExUnoEventDefinition(String type, String typeLabel, IResourceEvent.Severity severity, String recommendation) {
        this.type = type;
        this.typeLabel = typeLabel;
        this.severity = severity;
        this.recommendation = recommendation;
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
    public IResourceEvent.Severity getSeverity() {
        return severity;
    }

    @Override
    public String getRecommendation() {
        return recommendation;
    }
}

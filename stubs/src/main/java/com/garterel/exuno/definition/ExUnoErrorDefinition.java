// Stand-in for ExUno (the maker's data-collection library): an error description a collector builds.
package com.garterel.exuno.definition;

import com.garterel.exuno.common.ExUnoErrorCategory;
import com.garterel.exuno.common.ExUnoErrorSeverity;

/**
 * A plain error definition.
 */
public class ExUnoErrorDefinition implements IErrorDefinition {

    private final String type;
    private final String typeLabel;
    private final ExUnoErrorCategory category;
    private final ExUnoErrorSeverity severity;
    private final String recommendation;
    private final boolean intermittent;

    public ExUnoErrorDefinition(String type, String typeLabel, ExUnoErrorCategory category, ExUnoErrorSeverity severity,
                                String recommendation, boolean intermittent) {
        this.type = type;
        this.typeLabel = typeLabel;
        this.category = category;
        this.severity = severity;
        this.recommendation = recommendation;
        this.intermittent = intermittent;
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
    public ExUnoErrorCategory getCategory() {
        return category;
    }

    @Override
    public ExUnoErrorSeverity getSeverity() {
        return severity;
    }

    @Override
    public String getRecommendation() {
        return recommendation;
    }

    @Override
    public boolean isIntermittent() {
        return intermittent;
    }
}

// Stand-in for ExUno (the maker's data-collection library): a metric description a collector builds.
package com.garterel.exuno.definition;

import com.garterel.exuno.common.ExUnoCategory;
import com.garterel.exuno.common.ExUnoDataType;
import com.garterel.exuno.common.ExUnoMetricClass;
import com.garterel.exuno.common.ExUnoUnit;
import com.garterel.exuno.result.ExUnoMetric;

import java.util.Date;
import java.util.Set;

/**
 * A metric definition: a plain metric in the UNCATEGORIZED group until changed with the
 * {@code with...}/{@code as...} methods, which change this definition and return it. It has no
 * description or tags and is not hidden.
 */
public class MetricDefinition implements IMetricDefinition {

    private final String type;
    private final String typeLabel;
    private final ExUnoDataType dataType;
    private final ExUnoUnit units;
    private ExUnoCategory category = ExUnoCategory.UNCATEGORIZED;
    private boolean key;
    private boolean property;

    public MetricDefinition(String type, String typeLabel, ExUnoDataType dataType, ExUnoUnit units) {
        this.type = type;
        this.typeLabel = typeLabel;
        this.dataType = dataType;
        this.units = units;
    }

    public MetricDefinition withCategory(String category) {
        this.category = new ExUnoCategory(category);
        return this;
    }

    /** Marks the metric as a key that identifies its resource. */
    public MetricDefinition asKey() {
        this.key = true;
        return this;
    }

    public MetricDefinition asProperty() {
        this.property = true;
        return this;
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
    public String getDescription() {
        return null;
    }

    @Override
    public ExUnoCategory getCategory() {
        return category;
    }

    @Override
    public ExUnoDataType getDataType() {
        return dataType;
    }

    @Override
    public ExUnoUnit getUnits() {
        return units;
    }

    @Override
    public boolean isKey() {
        return key;
    }

    @Override
    public boolean isProperty() {
        return property;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public boolean hasTag(String tag) {
        return false;
    }

    @Override
    public ExUnoMetric toMetric(String value) {
        return newMetric(value);
    }

    @Override
    public ExUnoMetric toMetric(Boolean value) {
        return newMetric(value);
    }

    @Override
    public ExUnoMetric toMetric(Number value) {
        return newMetric(value);
    }

    private ExUnoMetric newMetric(Object value) {
        ExUnoMetricClass metricClass = key ? ExUnoMetricClass.KEY
                : property ? ExUnoMetricClass.PROPERTY
                : ExUnoMetricClass.METRIC;
        return new ExUnoMetric(type, typeLabel, value, metricClass, units, category, new Date(), Set.of(), dataType);
    }

    @Override
    public String toString() {
        return "MetricDefinition(type=" + type + ", dataType=" + dataType + ")";
    }
}

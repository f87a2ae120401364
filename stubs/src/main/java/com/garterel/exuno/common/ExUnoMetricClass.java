// Stand-in for ExUno (the maker's data-collection library): the class of a metric.
package com.garterel.exuno.common;

/**
 * Whether a metric is a time-varying metric, a property, or a key that identifies its resource.
 */
public enum ExUnoMetricClass {
    METRIC,
    PROPERTY,
    KEY;

    public boolean isKey() {
        return this == KEY;
    }

    public boolean isProperty() {
        return this == PROPERTY;
    }
}

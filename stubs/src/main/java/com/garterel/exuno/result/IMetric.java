// Stand-in for ExUno (the maker's data-collection library): a collected metric, property or key.
package com.garterel.exuno.result;

import com.garterel.exuno.common.ExUnoCategory;
import com.garterel.exuno.common.ExUnoDataType;
import com.garterel.exuno.common.ExUnoMetricClass;
import com.garterel.exuno.common.ExUnoUnit;

import java.util.Date;

/**
 * One collected value of a resource.
 */
public interface IMetric {

    String getType();

    String getTypeLabel();

    /** The group of the metric; may be null. */
    ExUnoCategory getCategory();

    ExUnoMetricClass getMetricClass();

    boolean isKey();

    boolean isProperty();

    ExUnoUnit getUnits();

    Date getTimestamp();

    ExUnoDataType getDataType();

    /** The raw value as given by the collector. */
    Object getValue();

    /** The value as a number (a numeric text is parsed), or null. Non-null for INTEGER and FLOAT metrics. */
    Number getNumberValue();

    /** The value as text, or null. */
    String getStringValue();
}

// Stand-in for ExUno (the maker's data-collection library): the description of a metric a collector returns.
package com.garterel.exuno.definition;

import com.garterel.exuno.common.ExUnoCategory;
import com.garterel.exuno.common.ExUnoDataType;
import com.garterel.exuno.common.ExUnoUnit;
import com.garterel.exuno.result.ExUnoMetric;

/**
 * Describes a metric, property or key of a resource type.
 */
public interface IMetricDefinition {

    String getType();

    String getTypeLabel();

    /** May be null. */
    String getDescription();

    ExUnoCategory getCategory();

    ExUnoDataType getDataType();

    ExUnoUnit getUnits();

    boolean isKey();

    boolean isProperty();

    boolean isHidden();

    boolean hasTag(String tag);

    /** A metric of this definition (type, label, units, category, class, tags, data type) with the given value, stamped now. */
    ExUnoMetric toMetric(String value);

    ExUnoMetric toMetric(Boolean value);

    ExUnoMetric toMetric(Number value);
}

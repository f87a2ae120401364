// Stand-in for ExUno (the maker's data-collection library): the description of an error a collector reports.
package com.garterel.exuno.definition;

import com.garterel.exuno.common.ExUnoErrorCategory;
import com.garterel.exuno.common.ExUnoErrorSeverity;

/**
 * Describes an error type of a data collector.
 */
public interface IErrorDefinition {

    String getType();

    String getTypeLabel();

    ExUnoErrorCategory getCategory();

    /** May be null. */
    ExUnoErrorSeverity getSeverity();

    String getRecommendation();

    /** True when the error may come and go between collections. */
    boolean isIntermittent();
}

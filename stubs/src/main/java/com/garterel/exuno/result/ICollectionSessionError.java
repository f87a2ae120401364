// Stand-in for ExUno (the maker's data-collection library): an error reported by a collection.
package com.garterel.exuno.result;

import com.garterel.exuno.common.ExUnoErrorSeverity;

/**
 * An error that happened during a collection.
 */
public interface ICollectionSessionError {

    String getTypeLabel();

    String getMessage();

    /** May be null. */
    ExUnoErrorSeverity getSeverity();

    /** True when the severity is FATAL. */
    boolean isFatal();

    /** The stack trace as text, or null. */
    String getStackTrace();

    boolean hasRecommendation();

    String getRecommendation();
}

// Stand-in for ExUno (the maker's data-collection library): an error a collection reports.
package com.garterel.exuno.result;

import com.garterel.exuno.common.ExUnoErrorSeverity;

/**
 * An error of a collection. Its type matches an error definition of the collector.
 */
public class ExUnoCollectionSessionError implements ICollectionSessionError {

    private final String type;
    private final String typeLabel;
    private final ExUnoErrorSeverity severity;
    private final String message;
    private final String recommendation;
    private final String stackTrace;

    /** Recommendation and stack trace may be null. */
    public ExUnoCollectionSessionError(String type, String typeLabel, ExUnoErrorSeverity severity,
                                       String message, String recommendation, String stackTrace) {
        this.type = type;
        this.typeLabel = typeLabel;
        this.severity = severity;
        this.message = message;
        this.recommendation = recommendation;
        this.stackTrace = stackTrace;
    }

    @Override
    public String getTypeLabel() {
        return typeLabel;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public ExUnoErrorSeverity getSeverity() {
        return severity;
    }

    @Override
    public boolean isFatal() {
        return severity == ExUnoErrorSeverity.FATAL;
    }

    @Override
    public String getStackTrace() {
        return stackTrace;
    }

    @Override
    public boolean hasRecommendation() {
        return recommendation != null && !recommendation.isEmpty();
    }

    @Override
    public String getRecommendation() {
        return recommendation;
    }

    @Override
    public String toString() {
        return "ExUnoCollectionSessionError(type=" + type + ", severity=" + severity + ", message=" + message + ")";
    }
}

// Stand-in for ExUno (the maker's data-collection library): the outcome of one connection test.
package com.garterel.exuno.result;

import com.garterel.exuno.common.ExUnoErrorSeverity;

/**
 * One test of a test connection. A CRITICAL or FATAL test that failed fails the test connection.
 */
public class ExUnoTestResult implements ITestResult {

    private final String typeLabel;
    private final ExUnoErrorSeverity severity;
    private final boolean passed;
    private final String message;
    private final String recommendation;

    /** The recommendation may be null. */
    public ExUnoTestResult(String typeLabel, ExUnoErrorSeverity severity, boolean passed, String message, String recommendation) {
        this.typeLabel = typeLabel;
        this.severity = severity;
        this.passed = passed;
        this.message = message;
        this.recommendation = recommendation;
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
    public boolean isCritical() {
        return severity == ExUnoErrorSeverity.CRITICAL;
    }

    @Override
    public boolean isFatal() {
        return severity == ExUnoErrorSeverity.FATAL;
    }

    @Override
    public boolean failed() {
        return !passed;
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
        return "\"" + typeLabel + "\" " + (passed ? "passed" : "failed") + " (" + severity + "): " + message;
    }
}

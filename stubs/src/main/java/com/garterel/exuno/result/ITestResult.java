// Stand-in for ExUno (the maker's data-collection library): the outcome of one connection test.
package com.garterel.exuno.result;

/**
 * The outcome of one test of a test connection.
 */
public interface ITestResult {

    String getTypeLabel();

    String getMessage();

    boolean isCritical();

    boolean isFatal();

    boolean failed();

    boolean hasRecommendation();

    String getRecommendation();
}

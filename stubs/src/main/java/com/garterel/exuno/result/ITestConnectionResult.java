// Stand-in for ExUno (the maker's data-collection library): the outcome of a test connection.
package com.garterel.exuno.result;

import java.util.List;

/**
 * The outcome of a test connection: its tests.
 */
public interface ITestConnectionResult {

    /** True when no critical or fatal test failed. */
    boolean passed();

    List<ITestResult> getTestResults();
}

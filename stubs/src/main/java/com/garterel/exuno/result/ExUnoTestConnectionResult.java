// Stand-in for ExUno (the maker's data-collection library): the outcome of a test connection.
package com.garterel.exuno.result;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The tests of one test connection; it passed when no critical or fatal test failed.
 */
public class ExUnoTestConnectionResult implements ITestConnectionResult {

    private final List<ITestResult> testResults;

    public ExUnoTestConnectionResult(Collection<? extends ITestResult> testResults) {
        this.testResults = new ArrayList<>(testResults);
    }

    @Override
    public boolean passed() {
        return testResults.stream().noneMatch(test -> (test.isCritical() || test.isFatal()) && test.failed());
    }

    @Override
    public List<ITestResult> getTestResults() {
        return Collections.unmodifiableList(testResults);
    }

    @Override
    public String toString() {
        return "Test connection " + (passed() ? "passed" : "failed") + ": " + testResults;
    }
}

// Stand-in for ExUno (the maker's data-collection library): runs a data collector.
package com.garterel.exuno;

import com.garterel.exuno.common.ExUnoErrorSeverity;
import com.garterel.exuno.logging.ILogger;
import com.garterel.exuno.request.ConnectionInfo;
import com.garterel.exuno.result.ExUnoCollectionResult;
import com.garterel.exuno.result.ExUnoCollectionSessionError;
import com.garterel.exuno.result.ExUnoTestConnectionResult;
import com.garterel.exuno.result.ExUnoTestResult;
import com.garterel.exuno.result.ICollectionResult;
import com.garterel.exuno.result.ITestConnectionResult;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

/**
 * Runs a data collector with a connection info and a logger. A collector's exception does not
 * escape: it becomes a fatal error of the collection or a failed fatal test.
 */
public class DataProvider {

    /** Error type and label of the fatal error made from a collector's exception. */
    private static final String COLLECTOR_EXCEPTION_TYPE = "collector_exception";
    private static final String COLLECTOR_EXCEPTION_LABEL = "Data Collector Exception";

    private final String name;
    private final IDataCollector dataCollector;
    private final ConnectionInfo connectionInfo;
    private final ILogger logger;

    public DataProvider(String name, IDataCollector dataCollector, ConnectionInfo connectionInfo, ILogger logger) {
        this.name = name;
        this.dataCollector = dataCollector;
        this.connectionInfo = connectionInfo;
        this.logger = logger;
    }

    /**
     * The collector's result as returned (an empty result for null), or, when the collector
     * throws, a result holding one FATAL error with the exception's message and stack trace.
     */
    public ICollectionResult collect() {
        try {
            ICollectionResult result = dataCollector.collect(connectionInfo, logger);
            return result != null ? result : new ExUnoCollectionResult();
        } catch (Exception e) {
            logger.error("Data collector " + collectorName() + " failed to collect: " + messageOf(e), e);
            ExUnoCollectionResult result = new ExUnoCollectionResult();
            result.addErrors(List.of(new ExUnoCollectionSessionError(
                    COLLECTOR_EXCEPTION_TYPE, COLLECTOR_EXCEPTION_LABEL, ExUnoErrorSeverity.FATAL,
                    messageOf(e), null, stackTraceOf(e))));
            return result;
        }
    }

    /**
     * The collector's test result (an empty, passed result for null), or, when the collector
     * throws, a failed result with one failed FATAL test carrying the exception's message.
     */
    public ITestConnectionResult testConnection() {
        try {
            ITestConnectionResult result = dataCollector.testConnection(connectionInfo, logger);
            return result != null ? result : new ExUnoTestConnectionResult(List.of());
        } catch (Exception e) {
            logger.error("Data collector " + collectorName() + " failed to test the connection: " + messageOf(e), e);
            return new ExUnoTestConnectionResult(List.of(new ExUnoTestResult(
                    COLLECTOR_EXCEPTION_LABEL, ExUnoErrorSeverity.FATAL, false, messageOf(e), null)));
        }
    }

    private String collectorName() {
        return name == null || name.isEmpty() ? dataCollector.getClass().getName() : name;
    }

    private static String messageOf(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    private static String stackTraceOf(Exception e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}

// Stand-in for ExUno (the maker's data-collection library): the contract of a data collector.
package com.garterel.exuno;

import com.garterel.exuno.logging.ILogger;
import com.garterel.exuno.request.ConnectionInfo;
import com.garterel.exuno.result.ICollectionResult;
import com.garterel.exuno.result.ITestConnectionResult;

/**
 * A data collector: collects resources from its target and tests the connection to it.
 * Collectors are created by class name, so they need a public no-argument constructor.
 * They are run through a {@link DataProvider}.
 */
public interface IDataCollector {

    ICollectionResult collect(ConnectionInfo connectionInfo, ILogger logger) throws Exception;

    ITestConnectionResult testConnection(ConnectionInfo connectionInfo, ILogger logger) throws Exception;
}

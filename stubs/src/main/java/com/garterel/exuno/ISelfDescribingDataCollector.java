// Stand-in for ExUno (the maker's data-collection library): a data collector that describes what it needs and returns.
package com.garterel.exuno;

import com.garterel.exuno.definition.ICollectionResultDefinition;
import com.garterel.exuno.definition.IConnectionInfoDefinition;

/**
 * A data collector that describes its connection parameters and its collection result.
 */
public interface ISelfDescribingDataCollector extends IDataCollector {

    IConnectionInfoDefinition describeConnectionInfo();

    ICollectionResultDefinition describeCollectionResult();

    /** A short name of the collector, used in generated keys. */
    String getCollectorType();
}

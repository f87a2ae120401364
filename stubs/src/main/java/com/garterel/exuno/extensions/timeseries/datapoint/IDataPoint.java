// Stand-in for ExUno (the maker's data-collection library): one point of a time series.
package com.garterel.exuno.extensions.timeseries.datapoint;

import com.garterel.exuno.common.ExUnoDataType;

import java.util.Date;

/**
 * A value at a point in time.
 */
public interface IDataPoint<T> {

    ExUnoDataType type();

    Date getTimestamp();

    T getValue();
}

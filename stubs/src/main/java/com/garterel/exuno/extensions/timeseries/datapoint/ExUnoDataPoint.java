// Stand-in for ExUno (the maker's data-collection library): a time series point a collector builds.
package com.garterel.exuno.extensions.timeseries.datapoint;

import com.garterel.exuno.common.ExUnoDataType;

import java.util.Date;

/**
 * A plain data point.
 */
public class ExUnoDataPoint<T> implements IDataPoint<T> {

    private final Date timestamp;
    private final T value;
    private final ExUnoDataType type;

    public ExUnoDataPoint(Date timestamp, T value, ExUnoDataType type) {
        this.timestamp = timestamp;
        this.value = value;
        this.type = type;
    }

    @Override
    public ExUnoDataType type() {
        return type;
    }

    @Override
    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "ExUnoDataPoint(" + timestamp.getTime() + ", " + value + ")";
    }
}

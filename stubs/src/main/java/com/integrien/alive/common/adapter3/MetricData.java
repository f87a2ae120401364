// Stand-in for the vROps adapter SDK's metric data: one timestamped numeric or string value.
package com.integrien.alive.common.adapter3;

public class MetricData {
    private final MetricKey key;
    private final long timestamp;
    private final Double value;
    private final String stringValue;

    public MetricData(MetricKey key, long timestamp, double value) {
        this.key = key;
        this.timestamp = timestamp;
        this.value = value;
        this.stringValue = null;
    }

    /** String data; the value may be null. */
    public MetricData(MetricKey key, long timestamp, String value) {
        this.key = key;
        this.timestamp = timestamp;
        this.value = null;
        this.stringValue = value;
    }

    public MetricKey getKey() { return key; }
    public long getTimestamp() { return timestamp; }

    /** The numeric value, or null for string data. */
    public Double getValue() { return value; }

    /** The string value, or null for numeric data. */
    public String getStringValue() { return stringValue; }

    @Override
    public String toString() {
        return key + "=" + (value != null ? value.toString() : stringValue == null ? "null" : "\"" + stringValue + "\"") + " @" + timestamp;
    }
}

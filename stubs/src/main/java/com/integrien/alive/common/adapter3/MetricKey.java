// Stand-in for the vROps adapter SDK's metric key: a "Group|Sub|name" path and a property flag.
package com.integrien.alive.common.adapter3;

/**
 * Keys are equal when their path strings are equal; the property flag does not take part, so data
 * stored under a property key is found again with a freshly parsed key.
 */
public class MetricKey {
    private final String key;
    private boolean property;

    private MetricKey(String key) {
        this.key = key;
    }

    /**
     * Parses a key whose groups and name are separated by "|", e.g. "Disk:sda|io|read". Groups may
     * contain ":" (instanced metrics). The path is kept as given, an empty one included.
     */
    public static MetricKey parseMetricKey(String key) {
        return new MetricKey(key);
    }

    public boolean isProperty() { return property; }
    public void setProperty(boolean property) { this.property = property; }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof MetricKey && key.equals(((MetricKey) o).key));
    }

    @Override
    public int hashCode() { return key.hashCode(); }

    /** The path, e.g. "Group|name". */
    @Override
    public String toString() { return key; }
}

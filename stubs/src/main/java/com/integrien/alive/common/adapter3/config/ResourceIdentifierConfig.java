// Stand-in for the vROps adapter SDK's resource identifier: a key/value pair, maybe part of identity.
package com.integrien.alive.common.adapter3.config;

public class ResourceIdentifierConfig {
    private final String key;
    private final String value;
    private final boolean partOfUniqueness;

    public ResourceIdentifierConfig(String key, String value, boolean isPartOfUniqueness) {
        this.key = key;
        this.value = value;
        this.partOfUniqueness = isPartOfUniqueness;
    }

    public String getKey() { return key; }
    public String getValue() { return value; }
    public boolean isPartOfUniqueness() { return partOfUniqueness; }

    @Override
    public String toString() {
        return key + "=" + value + (partOfUniqueness ? "" : " (not unique)");
    }
}

// Stand-in for the vROps adapter SDK's description of one side of an external relationship: which
// resources, and which of their values is matched.
package com.vmware.tvs.vrealize.adapter.core.extensions.relationships;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class RelationshipInfo {

    /** Where the matched value comes from. */
    public enum KEY_TYPE {
        /** Latest value of the metric with the key. */
        METRIC,
        /** Latest value of the property with the key. */
        PROPERTY,
        /** Value of the identifier with the key. */
        IDENTIFIER,
        /** The resource name; the key is not used. */
        RESOURCE_NAME
    }

    private final String adapterKind;
    private final List<String> resourceKinds;
    private final String key;
    private final KEY_TYPE keyType;

    public RelationshipInfo(String adapterKind, String resourceKind, String key, KEY_TYPE keyType) {
        this.adapterKind = adapterKind;
        this.resourceKinds = List.of(resourceKind);
        this.key = key;
        this.keyType = keyType;
    }

    public String getAdapterKind() { return adapterKind; }
    public Collection<String> getResourceKinds() { return resourceKinds; }

    /** The metric, property or identifier key; may be null or empty. */
    public String getKey() { return key; }
    public KEY_TYPE getKeyType() { return keyType; }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof RelationshipInfo)) return false;
        RelationshipInfo that = (RelationshipInfo) other;
        return Objects.equals(adapterKind, that.adapterKind) && resourceKinds.equals(that.resourceKinds)
            && Objects.equals(key, that.key) && keyType == that.keyType;
    }

    @Override
    public int hashCode() { return Objects.hash(adapterKind, resourceKinds, key, keyType); }

    @Override
    public String toString() {
        return "RelationshipInfo[adapterKind=" + adapterKind + ", resourceKinds=" + resourceKinds + ", key=" + key + ", keyType=" + keyType + "]";
    }
}

// Stand-in for the vROps adapter SDK's resource key: adapter kind, kind, name and identifiers.
package com.integrien.alive.common.adapter3;

import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Two keys are equal when adapter kind, resource kind and the identifiers that take part in
 * uniqueness are equal; when a key has no such identifiers, the resource name decides instead.
 */
public class ResourceKey {
    private final String resourceName;
    private final String resourceKind;
    private final String adapterKind;
    private final List<ResourceIdentifierConfig> identifiers;
    private final Map<String, String> uniqueIdentifiers = new TreeMap<>();

    public ResourceKey(String resourceName, String resourceKind, String adapterKind) {
        this(resourceName, resourceKind, adapterKind, Collections.emptyList());
    }

    public ResourceKey(String resourceName, String resourceKind, String adapterKind, List<ResourceIdentifierConfig> identifiers) {
        this.resourceName = resourceName;
        this.resourceKind = resourceKind;
        this.adapterKind = adapterKind;
        this.identifiers = Collections.unmodifiableList(new ArrayList<>(identifiers));
        for (ResourceIdentifierConfig identifier : identifiers) {
            if (identifier.isPartOfUniqueness()) {
                uniqueIdentifiers.put(identifier.getKey(), identifier.getValue());
            }
        }
    }

    public String getResourceName() { return resourceName; }
    public String getResourceKind() { return resourceKind; }
    public String getAdapterKind() { return adapterKind; }
    public List<ResourceIdentifierConfig> getIdentifiers() { return identifiers; }

    /** The value of the identifier with this key, or null when the key has none. */
    public String getIdentifierValue(String key) {
        for (ResourceIdentifierConfig identifier : identifiers) {
            if (identifier.getKey().equals(key)) {
                return identifier.getValue();
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ResourceKey)) return false;
        ResourceKey other = (ResourceKey) o;
        return Objects.equals(adapterKind, other.adapterKind)
                && Objects.equals(resourceKind, other.resourceKind)
                && uniqueIdentifiers.equals(other.uniqueIdentifiers)
                && (!uniqueIdentifiers.isEmpty() || Objects.equals(resourceName, other.resourceName));
    }

    @Override
    public int hashCode() {
        return Objects.hash(adapterKind, resourceKind, uniqueIdentifiers, uniqueIdentifiers.isEmpty() ? resourceName : null);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        text.append(adapterKind).append('/').append(resourceKind).append(" '").append(resourceName).append('\'');
        if (!identifiers.isEmpty()) {
            text.append(' ').append(identifiers);
        }
        return text.toString();
    }
}

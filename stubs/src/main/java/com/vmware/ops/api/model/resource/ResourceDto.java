// Stand-in for the vROps Suite API's resource object: a resource as the host's inventory holds it.
package com.vmware.ops.api.model.resource;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A resource on the host: its inventory id, its key (name, kinds, identifiers) and the latest
 * string value of each of its metrics and properties, by metric key (e.g. {@code "Group|name"}).
 * Equal when the inventory ids are equal.
 */
public class ResourceDto {
    private final String identifier;
    private final ResourceDtoKey resourceKey;
    private final Map<String, String> values;

    public ResourceDto(String identifier, ResourceDtoKey resourceKey, Map<String, String> values) {
        this.identifier = identifier;
        this.resourceKey = resourceKey;
        this.values = new LinkedHashMap<>(values);
    }

    /** The id the inventory gave the resource. */
    public String getIdentifier() { return identifier; }

    public ResourceDtoKey getResourceKey() { return resourceKey; }

    /** Latest metric and property values by metric key; read-only. */
    public Map<String, String> getValues() { return Collections.unmodifiableMap(values); }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceDto && identifier.equals(((ResourceDto) other).identifier);
    }

    @Override
    public int hashCode() { return identifier.hashCode(); }

    @Override
    public String toString() { return "ResourceDto[" + identifier + " " + resourceKey + "]"; }
}

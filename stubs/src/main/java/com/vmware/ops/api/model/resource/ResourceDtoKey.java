// Stand-in for the vROps Suite API's resource key: name, adapter kind, resource kind and identifiers.
package com.vmware.ops.api.model.resource;

import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;

import java.util.List;
import java.util.stream.Collectors;

public class ResourceDtoKey {
    private final String name;
    private final String adapterKindKey;
    private final String resourceKindKey;
    private final List<ResourceIdentifierConfig> resourceIdentifiers;

    public ResourceDtoKey(String name, String adapterKindKey, String resourceKindKey, List<ResourceIdentifierConfig> resourceIdentifiers) {
        this.name = name;
        this.adapterKindKey = adapterKindKey;
        this.resourceKindKey = resourceKindKey;
        this.resourceIdentifiers = List.copyOf(resourceIdentifiers);
    }

    public String getName() { return name; }
    public String getAdapterKindKey() { return adapterKindKey; }
    public String getResourceKindKey() { return resourceKindKey; }
    public List<ResourceIdentifierConfig> getResourceIdentifiers() { return resourceIdentifiers; }

    /** The value of the identifier with this key, or null. */
    public String getIdentifierValue(String key) {
        for (ResourceIdentifierConfig identifier : resourceIdentifiers) {
            if (identifier.getKey().equals(key)) {
                return identifier.getValue();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        String identifiers = resourceIdentifiers.stream()
            .map(i -> i.getKey() + "=" + i.getValue())
            .collect(Collectors.joining(", "));
        return adapterKindKey + "::" + resourceKindKey + "::" + name + (identifiers.isEmpty() ? "" : " {" + identifiers + "}");
    }
}

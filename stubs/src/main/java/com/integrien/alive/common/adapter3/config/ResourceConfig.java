// Stand-in for the vROps adapter SDK's resource configuration: what the host knows of a resource.
package com.integrien.alive.common.adapter3.config;

import com.integrien.alive.common.adapter3.ResourceKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * In this stub, getResourceKey builds a new key from the stored fields on each call, and the
 * resource name can be read only through that key.
 */
public class ResourceConfig {
    private final String resourceName;
    private final String resourceKind;
    private final String adapterKind;
    private final Integer resourceId;
    private final List<ResourceIdentifierConfig> resourceIdentifiers;
    private final ResourceCredentialConfig resourceCredential;

    public ResourceConfig(String resourceName, String resourceKind, String adapterKind, Integer resourceId,
                          List<ResourceIdentifierConfig> resourceIdentifiers, ResourceCredentialConfig resourceCredential) {
        this.resourceName = resourceName;
        this.resourceKind = resourceKind;
        this.adapterKind = adapterKind;
        this.resourceId = resourceId;
        this.resourceIdentifiers = Collections.unmodifiableList(new ArrayList<>(resourceIdentifiers));
        this.resourceCredential = resourceCredential;
    }

    public String getResourceKind() { return resourceKind; }
    public String getAdapterKind() { return adapterKind; }
    public Integer getResourceId() { return resourceId; }
    public List<ResourceIdentifierConfig> getResourceIdentifiers() { return resourceIdentifiers; }
    public ResourceCredentialConfig getResourceCredential() { return resourceCredential; }

    /** A key made of this configuration's name, kind, adapter kind and identifiers. */
    public ResourceKey getResourceKey() {
        return new ResourceKey(resourceName, resourceKind, adapterKind, resourceIdentifiers);
    }

    @Override
    public String toString() {
        return "ResourceConfig[id=" + resourceId + ", " + getResourceKey()
                + ", credential=" + resourceCredential + "]";
    }
}

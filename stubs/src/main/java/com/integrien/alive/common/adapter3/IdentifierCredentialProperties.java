// Stand-in for the vROps adapter SDK's reader of an adapter instance's identifiers and credential.
package com.integrien.alive.common.adapter3;

import com.integrien.alive.common.adapter3.config.ResourceConfig;
import com.integrien.alive.common.adapter3.config.ResourceCredentialConfig;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.vmware.vrops.logging.AdapterLoggerFactory;

public class IdentifierCredentialProperties {
    private final ResourceConfig resourceConfig;

    public IdentifierCredentialProperties(AdapterLoggerFactory adapterLoggerFactory, ResourceConfig resourceConfig) {
        this.resourceConfig = resourceConfig;
    }

    /** The value of the identifier with this key, or null when there is none. */
    public String getIdentifier(String key) {
        for (ResourceIdentifierConfig identifier : resourceConfig.getResourceIdentifiers()) {
            if (identifier.getKey().equals(key)) {
                return identifier.getValue();
            }
        }
        return null;
    }

    /** The value of the credential field with this key, or null when there is none. */
    public String getCredential(String key) {
        ResourceCredentialConfig credential = resourceConfig.getResourceCredential();
        return credential == null ? null : credential.getFieldValue(key);
    }

    /** The identifier read as a boolean ("true" in any case); false when absent. */
    public boolean getBooleanIdentifier(String key) {
        return getBooleanIdentifier(key, false);
    }

    /** The identifier read as a boolean ("true" in any case); the default when absent or blank. */
    public boolean getBooleanIdentifier(String key, boolean defaultValue) {
        String value = getIdentifier(key);
        if (value == null || value.isBlank()) {
            return defaultValue;
        }
        return Boolean.parseBoolean(value.trim());
    }
}

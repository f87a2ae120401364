// Stand-in for the vROps adapter SDK's resource credential: the credential kind and its fields.
package com.integrien.alive.common.adapter3.config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ResourceCredentialConfig {
    private final String credentialKey;
    private final Map<String, String> fields;

    /**
     * @param credentialKey the credential kind, e.g. the key of a credential set
     * @param fields the credential fields by field key
     */
    public ResourceCredentialConfig(String credentialKey, Map<String, String> fields) {
        this.credentialKey = credentialKey;
        this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
    }

    public String getCredentialKey() { return credentialKey; }

    /** The value of the field with this key, or null when there is none. */
    public String getFieldValue(String key) { return fields.get(key); }

    /** Field keys only: values are secret. */
    @Override
    public String toString() {
        return credentialKey + " " + fields.keySet();
    }
}

// Stand-in for the vSphere web-services SDK's ObjectContent: one managed object as read from the
// inventory, i.e. its reference (type and value) and the requested properties.
package com.vmware.vim25;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds properties as a string map, unlike vim25's getObj() and propSet list.
 */
public class ObjectContent {
    private final String type;
    private final String value;
    private final Map<String, String> properties;

    /**
     * @param type       managed-object type, e.g. {@code VirtualMachine}
     * @param value      managed-object reference value, e.g. {@code vm-12}
     * @param properties property name to value, in the order given
     */
    public ObjectContent(String type, String value, Map<String, String> properties) {
        this.type = type;
        this.value = value;
        this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
    }

    /** Property name to value; read-only. */
    public Map<String, String> getProperties() { return properties; }

    @Override
    public String toString() {
        return "ObjectContent[" + type + ":" + value + " " + properties + "]";
    }
}

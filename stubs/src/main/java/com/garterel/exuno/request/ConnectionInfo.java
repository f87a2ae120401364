// Stand-in for ExUno (the maker's data-collection library): the connection parameters of a collection.
package com.garterel.exuno.request;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Connection parameter values by parameter name, as text.
 */
public class ConnectionInfo {

    private final Map<String, String> values = new LinkedHashMap<>();

    public ConnectionInfo() {
    }

    /** Sets a value; a later add of the same key replaces it. */
    public void add(String key, String value) {
        values.put(key, value);
    }

    /** The value of a parameter, or null when it was not given. */
    public String get(String key) {
        return values.get(key);
    }
}

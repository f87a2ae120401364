// Stand-in for the vROps adapter SDK's resource limiter cache backup: where the ranking is kept
// between collection cycles.
package com.vmware.tvs.vrealize.adapter.core.extensions.resourcelimiter;

import java.util.Map;

public interface ICacheBackupScheme {
    /** The cache stored under this name; empty when none is stored. */
    Map<String, String> read(String cacheName);

    /** Stores the cache under this name, replacing what was stored. */
    void write(String cacheName, Map<String, String> cache);
}

// Stand-in for the vROps adapter SDK's resource limiter sort order.
package com.vmware.tvs.vrealize.adapter.core.extensions.resourcelimiter;

public enum SortType {
    /** Smallest values rank first. */
    ASCENDING,
    /** Largest values rank first. */
    DESCENDING
}

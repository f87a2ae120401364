// Stand-in for the vROps adapter SDK's common constants: resource statuses.
package com.integrien.alive.common.util;

public final class CommonConstants {
    private CommonConstants() {
    }

    /** A status an adapter can report for a resource. */
    public enum ResourceStatusEnum {
        RESOURCE_STATUS_NO_DATA_RECEIVING
    }
}

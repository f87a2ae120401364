// Stand-in for the vROps adapter SDK's event constants: alert criticality levels.
package com.integrien.alive.common.adapter3.events;

public final class EventConstants {
    private EventConstants() {
    }

    /** Criticality of an event, lowest first. */
    public enum AlertCriticalityEnum {
        ALERT_CRITICALITY_LEVEL_NONE,
        ALERT_CRITICALITY_LEVEL_INFO,
        ALERT_CRITICALITY_LEVEL_WARNING,
        ALERT_CRITICALITY_LEVEL_IMMEDIATE,
        ALERT_CRITICALITY_LEVEL_CRITICAL
    }
}

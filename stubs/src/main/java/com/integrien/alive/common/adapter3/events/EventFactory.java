// Stand-in for the vROps adapter SDK's event factory.
package com.integrien.alive.common.adapter3.events;

public final class EventFactory {
    private EventFactory() {
    }

    /** An event telling that the system degraded, e.g. a collection error. */
    public static ExternalEvent createSystemDegradationEvent(long timeMillis, String message,
                                                             EventConstants.AlertCriticalityEnum criticality, boolean cancel) {
        return new ExternalEvent(ExternalEvent.Kind.SYSTEM_DEGRADATION, timeMillis, message, criticality, cancel);
    }

    /** A notification event; its criticality is NONE until set. */
    public static ExternalEvent createNotificationEvent(long timeMillis, String message, boolean cancel) {
        return new ExternalEvent(ExternalEvent.Kind.NOTIFICATION, timeMillis, message,
                EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_NONE, cancel);
    }
}

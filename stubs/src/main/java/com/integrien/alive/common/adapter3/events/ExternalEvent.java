// Stand-in for the vROps adapter SDK's external event: a timestamped message with a criticality.
package com.integrien.alive.common.adapter3.events;

import java.time.Instant;

public class ExternalEvent {
    /** What raised the event. */
    public enum Kind { SYSTEM_DEGRADATION, NOTIFICATION }

    private final Kind kind;
    private final long timeMillis;
    private final String message;
    /** True when the event cancels an earlier event with the same message. */
    private final boolean cancel;
    private EventConstants.AlertCriticalityEnum criticality;

    ExternalEvent(Kind kind, long timeMillis, String message, EventConstants.AlertCriticalityEnum criticality, boolean cancel) {
        this.kind = kind;
        this.timeMillis = timeMillis;
        this.message = message;
        this.criticality = criticality;
        this.cancel = cancel;
    }

    public EventConstants.AlertCriticalityEnum getCriticality() { return criticality; }
    public void setCriticality(EventConstants.AlertCriticalityEnum criticality) { this.criticality = criticality; }

    @Override
    public String toString() {
        return kind + " " + criticality + (cancel ? " (cancel)" : "") + " at " + Instant.ofEpochMilli(timeMillis) + ": " + message;
    }
}

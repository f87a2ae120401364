// Stand-in for ExUno (the maker's data-collection library): an event a collector raises on a resource.
package com.garterel.exuno.result;

import java.util.Date;
import java.util.Objects;

/**
 * An event on a resource; equal to another when all its fields are equal.
 */
public class ExUnoEvent implements IResourceEvent {

    private final String type;
    private final String typeLabel;
    private final Severity severity;
    private final String message;
    private final String recommendation;
    private final Date timestamp;

    /** Severity and recommendation may be null. */
    public ExUnoEvent(String type, String typeLabel, Severity severity, String message, String recommendation, Date timestamp) {
        this.type = type;
        this.typeLabel = typeLabel;
        this.severity = severity;
        this.message = message;
        this.recommendation = recommendation;
        this.timestamp = timestamp;
    }

    /** Copy of another event. */
    public ExUnoEvent(IResourceEvent event) {
        this(event.getType(), event.getTypeLabel(), event.getSeverity(), event.getMessage(), event.getRecommendation(), event.getTimestamp());
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getTypeLabel() {
        return typeLabel;
    }

    @Override
    public Severity getSeverity() {
        return severity;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getRecommendation() {
        return recommendation;
    }

    @Override
    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ExUnoEvent)) {
            return false;
        }
        ExUnoEvent event = (ExUnoEvent) other;
        return Objects.equals(type, event.type)
                && Objects.equals(typeLabel, event.typeLabel)
                && severity == event.severity
                && Objects.equals(message, event.message)
                && Objects.equals(recommendation, event.recommendation)
                && Objects.equals(timestamp, event.timestamp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, typeLabel, severity, message, recommendation, timestamp);
    }

    @Override
    public String toString() {
        return "ExUnoEvent(type=" + type + ", label=" + typeLabel + ", severity=" + severity
                + ", message=" + message + ", recommendation=" + recommendation
                + ", timestamp=" + (timestamp == null ? null : timestamp.getTime()) + ")";
    }
}

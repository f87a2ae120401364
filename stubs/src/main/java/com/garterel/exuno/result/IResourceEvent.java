// Stand-in for ExUno (the maker's data-collection library): an event raised on a resource.
package com.garterel.exuno.result;

import java.util.Date;

/**
 * An event on a resource.
 */
public interface IResourceEvent {

    String getType();

    String getTypeLabel();

    String getMessage();

    /** May be null. */
    Severity getSeverity();

    /** May be null. */
    String getRecommendation();

    Date getTimestamp();

    /**
     * Severity of an event, in rising order.
     */
    enum Severity {
        INFO(1),
        WARNING(2),
        SERIOUS(3),
        CRITICAL(4);

        private final int level;

        Severity(int level) {
            this.level = level;
        }

        /** Strictly increasing with the severity. */
        public int toInt() {
            return level;
        }
    }
}

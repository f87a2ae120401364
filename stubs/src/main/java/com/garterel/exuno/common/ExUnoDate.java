// Stand-in for ExUno (the maker's data-collection library): relative points in time.
package com.garterel.exuno.common;

import java.util.Calendar;

/**
 * Holder of relative points in time.
 */
public final class ExUnoDate {

    private ExUnoDate() {
    }

    /**
     * A point in time relative to now, computed at each call.
     */
    public enum Time {
        ONE_MONTH_AGO(Calendar.MONTH, -1);

        private final int calendarField;
        private final int amount;

        Time(int calendarField, int amount) {
            this.calendarField = calendarField;
            this.amount = amount;
        }

        /** Milliseconds since the epoch of this point, counted from the current time. */
        public long getMillisecondsSinceEpoch() {
            Calendar calendar = Calendar.getInstance();
            calendar.add(calendarField, amount);
            return calendar.getTimeInMillis();
        }
    }
}

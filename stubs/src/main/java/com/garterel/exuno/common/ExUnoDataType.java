// Stand-in for ExUno (the maker's data-collection library): the data type of a metric value.
package com.garterel.exuno.common;

/**
 * Data type of a metric value.
 */
public enum ExUnoDataType {
    STRING,
    BOOLEAN,
    INTEGER,
    FLOAT,
    /** An ever-growing number; the host reports its rate of change per second. */
    COUNTER,
    /** A string from a fixed set of values. */
    ENUM,
    /** A string holding several values separated by a delimiter. */
    DELIMITED_STRING;

    /** True for INTEGER, FLOAT and COUNTER. */
    public boolean isNumeric() {
        return this == INTEGER || this == FLOAT || this == COUNTER;
    }

    public boolean isFloat() {
        return this == FLOAT;
    }

    public boolean isInteger() {
        return this == INTEGER;
    }
}

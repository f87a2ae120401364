// Stand-in for ExUno (the maker's data-collection library): the unit of a metric.
package com.garterel.exuno.common;

/**
 * Unit of a metric value; NONE when the value has no unit.
 */
public enum ExUnoUnit {
    NONE
}

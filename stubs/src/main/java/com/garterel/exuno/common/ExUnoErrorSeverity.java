// Stand-in for ExUno (the maker's data-collection library): the severity of a collection error.
package com.garterel.exuno.common;

/**
 * Severity of a collection error or test result. A FATAL error means the collection failed.
 */
public enum ExUnoErrorSeverity {
    STANDARD,
    CRITICAL,
    FATAL
}

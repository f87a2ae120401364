// Stand-in for ExUno (the maker's data-collection library): its checked exception.
package com.garterel.exuno.common;

/**
 * A failure in setting up or running a data collector.
 */
public class ExUnoException extends Exception {

    public ExUnoException(String message, Throwable cause) {
        super(message, cause);
    }
}

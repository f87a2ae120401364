// Stand-in for the maker's certificate checker: its exception, raised when a certificate cannot be
// described or obtained.
package com.garterel.vropscertificatechecker;

public class Exception extends java.lang.Exception {
    /** @param cause may be null */
    public Exception(String message, Throwable cause) {
        super(message, cause);
    }
}

// Stand-in for the vROps adapter SDK's failed connection test.
package com.vmware.tvs.vrealize.adapter.core.test;

public class TestException extends Exception {
    public TestException(String message) {
        super(message);
    }

    public TestException(String message, Throwable cause) {
        super(message, cause);
    }
}

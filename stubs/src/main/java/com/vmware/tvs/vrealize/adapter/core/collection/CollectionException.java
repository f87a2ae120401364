// Stand-in for the vROps adapter SDK's collection failure: thrown by a live collector when a cycle fails.
package com.vmware.tvs.vrealize.adapter.core.collection;

public class CollectionException extends Exception {
    public CollectionException(String message) {
        super(message);
    }

    public CollectionException(String message, Throwable cause) {
        super(message, cause);
    }
}

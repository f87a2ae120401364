// Stand-in for the vROps adapter SDK's exception for a metric key a resource has no data for.
package com.vmware.tvs.vrealize.adapter.core.data;

public class NoMatchingMetricKeyFoundException extends Exception {
    public NoMatchingMetricKeyFoundException(String message) {
        super(message);
    }
}

// Stand-in for the vROps adapter SDK's licence computation: how a licensed solution counts what it uses.
package com.vmware.tvs.vrealize.adapter.core;

/** What the licence server should count for a licensed solution; pure data. */
public abstract class LicenseComputation {

    /** Counts the sum of one metric over the resources of one kind. */
    public static class MetricSum extends LicenseComputation {
        private final String resourceKind;
        private final String metricKey;

        public MetricSum(String resourceKind, String metricKey) {
            this.resourceKind = resourceKind;
            this.metricKey = metricKey;
        }

        @Override
        public String toString() { return "MetricSum[resourceKind=" + resourceKind + ", metricKey=" + metricKey + "]"; }
    }
}

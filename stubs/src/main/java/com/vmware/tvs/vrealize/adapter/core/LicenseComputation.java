// Stand-in for the vROps adapter SDK's licence computation: how a licensed solution counts what it uses.
package com.vmware.tvs.vrealize.adapter.core;

import java.util.Objects;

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

        public String getResourceKind() { return resourceKind; }
        public String getMetricKey() { return metricKey; }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof MetricSum)) return false;
            MetricSum that = (MetricSum) other;
            return Objects.equals(resourceKind, that.resourceKind) && Objects.equals(metricKey, that.metricKey);
        }

        @Override
        public int hashCode() { return Objects.hash(resourceKind, metricKey); }

        @Override
        public String toString() { return "MetricSum[resourceKind=" + resourceKind + ", metricKey=" + metricKey + "]"; }
    }
}

// Stand-in for the vROps adapter SDK's resource limiter ranking rule: which kind, ranked by which metric, in which order.
package com.vmware.tvs.vrealize.adapter.core.extensions.resourcelimiter;

public class SortDefinition {
    private final String resourceKind;
    private final String metricType;
    private final SortType sortType;

    /**
     * @param metricType the metric's bare name: it matches the last segment of a metric key
     *                   ({@code "cpu_usage"} matches {@code "CPU|cpu_usage"})
     */
    public SortDefinition(String resourceKind, String metricType, SortType sortType) {
        this.resourceKind = resourceKind;
        this.metricType = metricType;
        this.sortType = sortType;
    }

    public String getResourceKind() { return resourceKind; }
    public String getMetricType() { return metricType; }
    public SortType getSortType() { return sortType; }
}

package com.garterel.vrops.compiler.execution.configuration.content

/**
 * A named configuration of Custom Resource Kind Metrics.
 *
 * @param name The name of the configuration.
 * @param metrics A complete set of [CompleteMetricID]s.
 */
data class CustomResKndMetricConfiguration(
    val name: String,
    val metrics: List<CompleteMetricID>
) {

    /**
     * The [Map] of [metrics] by their Adapter Kind and Resource Kind.
     */
    val metricsByResourceByAdapter = metrics
        .groupBy { metricId -> metricId.adapterKind }
        .mapValues { (_, adapterKindMetrics) ->
            adapterKindMetrics.groupBy { metricId -> metricId.resourceKind }
        }
}

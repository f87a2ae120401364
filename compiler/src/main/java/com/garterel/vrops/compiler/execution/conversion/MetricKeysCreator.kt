package com.garterel.vrops.compiler.execution.conversion

import com.garterel.exuno.common.ExUnoMetricClass
import com.garterel.exuno.result.IMetric
import com.garterel.exuno.result.IResource
import com.garterel.vrops.compiler.execution.configuration.resources.MetricConfiguration
import com.garterel.vrops.compiler.execution.configuration.resources.ResourceConfiguration
import com.integrien.alive.common.adapter3.MetricKey

/**
 * Maps a resource type to its configuration; a resource or metric type missing from this map falls
 * back to keys built from the metric's own category and type.
 */
internal class MetricKeysCreator(private val resourceTypeToConfiguration: Map<String, ResourceConfiguration>) : IMetricKeysCreator {

    /**
     * Returns a [MetricKey] for the given [iMetric] and its [iResource].
     *
     *
     * @param iResource a [IResource] which represents a Resource in an Ex-Uno collector framework.
     * Metrics use this iResource to create an instanced MetricKey if needed.
     * @param iMetric a [IMetric] which represents a Metric Value in an Ex-Uno collector framework.
     * This metric is used to find its corresponding [MetricConfiguration].
     */
    override fun getMetricKey(iResource: IResource, iMetric: IMetric): MetricKey {
        val metricConfiguration = resourceTypeToConfiguration[iResource.type]?.run {
            metricTypeToConfiguration?.get(iMetric.type)
        }

        // True when the resource type ends with any collapsed suffix from any configuration, not
        // only the resource's own, so one entry can mark types configured elsewhere.
        val isCollapsedResource = resourceTypeToConfiguration.values.any { resourceConfiguration ->
            resourceConfiguration.collapseMetricsFromResources.any { collapsedResource ->
                iResource.type.endsWith(collapsedResource)
            }
        }

        val metricKeyString = if (!isCollapsedResource)
            createMetricKeyString(metricConfiguration, iMetric)
        else
            createInstancedMetricKeyString(iResource, metricConfiguration, iMetric)

        val metricKey = MetricKey.parseMetricKey(metricKeyString)
        // A configured metric class decides the property flag; the metric's own flag is used only
        // when no configuration or class is present.
        metricKey.isProperty = metricConfiguration?.metricClass?.isProperty() ?: iMetric.isProperty
        return metricKey
    }

    private fun createInstancedMetricKeyString(resource: IResource, metricConfiguration: MetricConfiguration?,
                                               metric: IMetric): String {
        // With no configuration for the resource type the key falls back to the metric's own
        // category and type, as for a resource that is not collapsed.
        val resConf = resourceTypeToConfiguration[resource.type] ?: return createMetricKeyString(metricConfiguration, metric)
        // Prefixes the resource key and resource name, e.g. key "disk" and name "sda" give
        // "disk:sda|" before the metric path.
        val instancedKey = resConf.resourceKey + ":" + resource.name
        // Path segments are joined by "|": e.g. groups ["io","read"] with type "bytes" give
        // "io|read|bytes"; an empty group array gives just the type.
        return when {
            metricConfiguration == null -> "$instancedKey|${
                metric.category?.run {
                    "$this|"
                } ?: ""
            }${metric.type}"
            metricConfiguration.metricGroupArray.isEmpty() -> "$instancedKey|${metricConfiguration.metricType}"
            else                                           -> "$instancedKey|${metricConfiguration.metricGroupArray.joinToString(
                    "|")}|${metricConfiguration.metricType}"
        }
    }

    private fun createMetricKeyString(metricConfiguration: MetricConfiguration?,
                                      metric: IMetric): String = when {
        // A null category drops the leading segment, so the key is only the metric type.
        metricConfiguration == null -> "${metric.category?.run {
            "$this|"
        } ?: ""}${metric.type}"
        metricConfiguration.metricGroupArray.isEmpty()     -> "${metricConfiguration.metricType}"
        else                                               -> "${metricConfiguration.metricGroupArray.joinToString(
                "|")}|${metricConfiguration.metricType}"
    }
}

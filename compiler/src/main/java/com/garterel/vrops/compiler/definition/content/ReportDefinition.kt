/*
 * Collects a report's content, either as an explicit metric list or as a selector function, plus a
 * page orientation, and turns them into a ReportConfiguration. Each with* call changes this
 * instance and returns it, so calls chain. withMetrics and withMetricSelector exclude each other:
 * whichever runs first makes the other throw. build must run after content is set, or it throws.
 */
package com.garterel.vrops.compiler.definition.content

import com.garterel.exuno.defref.IExUnoMetricDefRef
import com.garterel.vrops.compiler.execution.configuration.content.Orientation
import com.garterel.vrops.compiler.execution.configuration.content.ReportConfiguration
import com.garterel.vrops.compiler.execution.configuration.resources.MetricConfiguration
import com.garterel.vrops.compiler.execution.configuration.resources.ResourceConfiguration

/**
 * Fluent class used for defining a vROps report.
 */
public class ReportDefinition(public val name: String) {

    private val allMetrics: MutableList<IExUnoMetricDefRef> = mutableListOf()
    private var metricSelector: ((ResourceConfiguration, MetricConfiguration) -> Boolean)? = null
    private var orientation: Orientation = Orientation.PORTRAIT

    public fun withMetrics(vararg metrics: IExUnoMetricDefRef): ReportDefinition {

        // Calling withMetrics with no arguments leaves the list empty, so a selector can still be
        // set afterwards.
        if (this.metricSelector != null) throw Exception("Attempted to call [withMetrics] when a [MetricSelector] function was already set. " +
                "A report cannot define both a metricSelector function and a list of metrics to include.")

        this.allMetrics.addAll(metrics)

        return this
    }

    public fun withMetricSelector(metricSelector: (ResourceConfiguration, MetricConfiguration) -> Boolean): ReportDefinition {

        if (this.allMetrics.isNotEmpty())  throw Exception("Attempted to call [withMetricSelector] when metrics were already added. " +
                "A report cannot define both a metricSelector function and a list of metrics to include.")

        this.metricSelector = metricSelector

        return this
    }

    public fun withLandscapeOrientation(): ReportDefinition {
        this.orientation = Orientation.LANDSCAPE
        return this
    }

    internal fun build(): ReportConfiguration {

        // Copying the property into a local val lets the compiler smart-cast it to non-null.
        val metricSelector = this.metricSelector
        if (metricSelector != null) {

            // Use the specified metric selector
            return ReportConfiguration(this.name, metricSelector, this.orientation)

        } else if (this.allMetrics.isNotEmpty()) {

            // Create a metric selector based on the specified metrics
            val metricsByResource = this.allMetrics.groupBy { it.resource }
                    .mapValues { it.value.map { metricKey -> metricKey.type } }

            // The metrics are grouped by resource, so A.cpu, A.mem and B.disk become {A: [cpu,
            // mem], B: [disk]}. A resource with no entry gives false.
            return ReportConfiguration(this.name, { resourceConfiguration, metricConfiguration ->

                val metricKeys: List<String>? = metricsByResource[resourceConfiguration.resourceDefinitionReference]
                metricKeys?.contains(metricConfiguration.metricType) ?: false
            }, this.orientation)
        }

        // Reached when no selector was set and no metrics were added.
        throw Exception("No content was defined for report ${this.name}.  Content can be set using [withMetrics] or [withMetricSelector].")
    }
}

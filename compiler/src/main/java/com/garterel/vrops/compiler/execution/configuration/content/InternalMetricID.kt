package com.garterel.vrops.compiler.execution.configuration.content

import com.garterel.exuno.defref.IExUnoMetricDefRef

/**
 * The [CustomResKndMetricConfiguration] metric identifier that refers to a metric
 * through its [metricReference], with an optional [labelOverride].
 */
data class InternalMetricID(
    val metricReference: IExUnoMetricDefRef,
    val labelOverride: String? = null
) : MetricId()

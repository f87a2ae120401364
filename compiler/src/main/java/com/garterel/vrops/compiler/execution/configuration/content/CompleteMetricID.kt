package com.garterel.vrops.compiler.execution.configuration.content

/**
 * The [CustomResKndMetricConfiguration] metric identifier that carries the
 * complete Adapter Kind, Resource Kind, Metric Type, and Label.
 */
data class CompleteMetricID(
    val adapterKind: String,
    val resourceKind: String,
    val type: String,
    val label: String,
    val unit: String? = null
) : MetricId()

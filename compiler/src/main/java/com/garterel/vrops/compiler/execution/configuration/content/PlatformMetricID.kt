package com.garterel.vrops.compiler.execution.configuration.content

import com.garterel.exuno.defref.IExUnoResourceDefRef
import com.garterel.vrops.compiler.definition.content.ResKndMetricFile

/**
 * The [CustomResKndMetricConfiguration] metric identifier that pairs a [platformMetric]
 * with the resource given by [resourceReference], shown under [label].
 */
data class PlatformMetricID(
    val resourceReference: IExUnoResourceDefRef,
    val platformMetric: ResKndMetricFile.PlatformMetric,
    val label: String
) : MetricId()

package com.garterel.vrops.compiler.execution.configuration.content

/**
 * A [CustomResKndMetricConfiguration] metric identifier.
 *
 * @see CompleteMetricID
 * @see InternalMetricID
 * @see PlatformMetricID
 */
sealed class MetricId

/*
 * Exposes deprecated metric configurations grouped by string-array keys, as built by
 * DeprecatedMetricDefinition.build.
 */
package com.garterel.vrops.compiler.definition.resources

import com.garterel.vrops.compiler.execution.configuration.resources.DeprecatedMetricConfiguration

interface IDeprecatedMetricHolder {
    val groupArrayToDeprecatedMetrics: Map<Array<String>, Set<DeprecatedMetricConfiguration>>
}

package com.garterel.vrops.compiler.execution.configuration.resources

import com.garterel.vrops.compiler.definition.resources.IDeprecatedMetricHolder

/**
 * Contains enough information to create a deprecated resource.
 *
 * @param[resourceKey] resource's key. (internal name)
 * @param[label] resource's name. Default: [resourceKey] converted from snake case to camel case
 * @param[identifiers] [Set] of [ResourceIdentifierConfiguration]s
 */
data class DeprecatedResourceConfiguration(
        val resourceKey: String,
        val label: String = basicSnakeToCamelCase(resourceKey),
        val identifiers: Set<ResourceIdentifierConfiguration>,
        val instanced: Boolean = false,
        override val groupArrayToDeprecatedMetrics: Map<Array<String>, Set<DeprecatedMetricConfiguration>>
) : IDeprecatedMetricHolder

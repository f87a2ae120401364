/*
 * Checks a map from string-array groups to deprecated metric configurations and wraps it in an
 * IDeprecatedMetricHolder. build throws if any metric key occurs more than once; otherwise the
 * holder gets a mutable copy of the groups.
 */
package com.garterel.vrops.compiler.definition.resources

import com.garterel.vrops.compiler.execution.configuration.resources.DeprecatedMetricConfiguration

class DeprecatedMetricDefinition {
    /**
     * Allows only 1 [DeprecatedMetricConfiguration] per [DeprecatedMetricConfiguration.key] across all groups
     */
    internal fun build(groupArrayToMetrics: Map<Array<String>, Set<DeprecatedMetricConfiguration>>): IDeprecatedMetricHolder {
        return object : IDeprecatedMetricHolder {
            /**
             * This is computed once, when build creates the object, so a duplicate key makes build
             * itself throw. Keys are counted across all groups together: a "cpu" key in two
             * groups, or twice in one group's set, puts [cpu] in the sorted list in the message.
             */
            override val groupArrayToDeprecatedMetrics: Map<Array<String>, Set<DeprecatedMetricConfiguration>> = groupArrayToMetrics
                .values
                .flatten()
                .groupBy { it.key }
                .filter { it.value.size > 1 }
                .map { it.key }
                .takeUnless { it.isEmpty() }
                ?.let { throw IllegalArgumentException("Metrics with the following types were found in multiple groups: ${it.sorted()}") }
                ?: groupArrayToMetrics
                    .toList()
                    .fold(mutableMapOf<Array<String>, MutableSet<DeprecatedMetricConfiguration>>()) { aggregateMap, metricMapEntry ->
                        val (groupArray, metrics) = metricMapEntry
                        val existingMetrics = aggregateMap[groupArray]
                        if (existingMetrics == null) {
                            // Each group's set is copied into a new mutable set, so the holder
                            // does not share the caller's sets.
                            aggregateMap[groupArray] = metrics.toMutableSet()

                        } else {
                            existingMetrics.addAll(metrics)
                        }

                        return@fold aggregateMap
                    }
        }
    }
}

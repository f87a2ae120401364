/*
 * Builds every inter-data-provider relationship definition into a configuration and rejects a set
 * that contains duplicates or direct two-way cycles. Each definition is built against the same
 * shared map of data provider configurations. Each resulting configuration is then compared with
 * every other one, so the checks take quadratic time in the number of relationships. Metric types
 * are compared ignoring case, while resource keys must match exactly. The first conflict throws
 * InterDataProviderRelationshipConfiguration.Exception; otherwise the list is wrapped in
 * InterDataProviderRelationshipConfigurations.
 */
package com.garterel.vrops.compiler.definition.relationships

import com.garterel.vrops.compiler.execution.configuration.DataProviderConfiguration
import com.garterel.vrops.compiler.execution.configuration.relationships.InterDataProviderRelationshipConfiguration
import com.garterel.vrops.compiler.execution.configuration.relationships.InterDataProviderRelationshipConfigurations
import com.garterel.vrops.compiler.execution.configuration.resources.MetricConfiguration

class InterDataProviderRelationshipDefinitions internal constructor(
        private val relationshipDefinitions: Set<InterDataProviderRelationshipDefinition>) {

    internal fun build(dataProviderConfigurations: Map<String, DataProviderConfiguration>): InterDataProviderRelationshipConfigurations {
        // Every definition is built first, so any same-collector or non-STRING metric error
        // surfaces before the uniqueness checks. Because the input is a Set, this list follows the
        // set's iteration order.
        val relationships = relationshipDefinitions.map { it.build(dataProviderConfigurations) }

        // Each pair is visited twice, once from each side, and a conflict throws on whichever
        // visit comes first.
        relationships.forEachIndexed { index, relationship ->
            validateUniqueKeys(index, relationship, relationships)
        }

        return InterDataProviderRelationshipConfigurations(relationships)
    }

    private fun validateUniqueKeys(thisIndex: Int, currentRelationship: InterDataProviderRelationshipConfiguration, otherRelationshipConfigurations: Collection<InterDataProviderRelationshipConfiguration>) {
        otherRelationshipConfigurations.forEachIndexed { index, otherRelationship ->
            if (index == thisIndex) return@forEachIndexed

            val otherChildMetric = otherRelationship.childMetricConfiguration
            val otherParentMetric = otherRelationship.parentMetricConfiguration

            val childMetricsMatch = metricsMatch(otherChildMetric, currentRelationship.childMetricConfiguration)
            val parentMetricsMatch = metricsMatch(otherParentMetric, currentRelationship.parentMetricConfiguration)
            val childResourceKeysMatch = otherRelationship.childResourceKey == currentRelationship.childResourceKey
            val parentResourceKeysMatch = otherRelationship.parentResourceKey == currentRelationship.parentResourceKey

            // A duplicate needs all four to match in the same roles. For example, both entries
            // have child metric 'ip' on key 'vm' and parent metric 'addr' on key 'host'.
            if (childMetricsMatch && parentMetricsMatch && childResourceKeysMatch && parentResourceKeysMatch) {
                throw InterDataProviderRelationshipConfiguration.Exception("Detected duplicate InterDataProviderRelationship objects with child metric '${currentRelationship.childMetricConfiguration.metricType}' on resource type '${currentRelationship.childResourceKey}' and parent metric '${currentRelationship.parentMetricConfiguration.metricType}' on resource type '${currentRelationship.parentResourceKey}'.")
            }

            // Search for cycles
            val childParentMetricsMatch = metricsMatch(otherChildMetric, currentRelationship.parentMetricConfiguration)
            val parentChildMetricsMatch = metricsMatch(otherParentMetric, currentRelationship.childMetricConfiguration)
            val childToParentResourceKeysMatch = otherRelationship.childResourceKey == currentRelationship.parentResourceKey
            val parentToChildResourceKeysMatch = otherRelationship.parentResourceKey == currentRelationship.childResourceKey

            // Only the direct swap is caught: the other entry's child equals this entry's parent
            // and its parent equals this child. For example, vm/ip under host/addr alongside
            // host/addr under vm/ip. Chains through three or more relationships are not compared
            // here.
            if (childParentMetricsMatch && parentChildMetricsMatch && childToParentResourceKeysMatch && parentToChildResourceKeysMatch) {
                throw InterDataProviderRelationshipConfiguration.Exception("Detected cyclic InterDataProviderRelationship objects with metric '${currentRelationship.childMetricConfiguration.metricType}' on resource type '${currentRelationship.childResourceKey}' and metric '${currentRelationship.parentMetricConfiguration.metricType}' on resource type '${currentRelationship.parentResourceKey}'.")
            }
        }
    }

    /**
     * Ignores case, so 'IP' and 'ip' count as the same metric.
     */
    private fun metricsMatch(otherMetric: MetricConfiguration, currentMetric: MetricConfiguration)
            = otherMetric.metricType.equals(currentMetric.metricType, ignoreCase = true)
}

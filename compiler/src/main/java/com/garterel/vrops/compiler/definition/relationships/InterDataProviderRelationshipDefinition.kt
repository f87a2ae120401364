/*
 * Turns one definition of a link between resources of two different data providers into an
 * InterDataProviderRelationshipConfiguration. The link works by comparing a string metric on the
 * parent resource with one on the child resource. build first rejects a pair whose data collector
 * types are equal. It then looks up each side's data provider, resource and metric configuration
 * in the given map and requires both metrics to be STRING typed. The comparison function is handed
 * to the resulting configuration unchanged.
 */
package com.garterel.vrops.compiler.definition.relationships

import com.garterel.exuno.common.ExUnoDataType
import com.garterel.exuno.defref.IExUnoMetricDefRef
import com.garterel.vrops.compiler.execution.configuration.DataProviderConfiguration
import com.garterel.vrops.compiler.execution.configuration.relationships.InterDataProviderRelationshipConfiguration
import com.garterel.vrops.compiler.execution.configuration.resources.MetricConfiguration
import com.garterel.vrops.compiler.execution.configuration.resources.ResourceConfiguration

/**
 * The constructor is internal, so instances can be made only inside this module.
 */
class InterDataProviderRelationshipDefinition internal constructor(
        private val metricOnParentResource: IExUnoMetricDefRef,
        private val metricOnChildResource: IExUnoMetricDefRef,
        private val valueCompareOperation: (String, String) -> Boolean) {

    internal fun build(dataProviderConfigurations: Map<String, DataProviderConfiguration>): InterDataProviderRelationshipConfiguration {
        // This check runs before any map lookup, so a same-collector pair fails with its own
        // message instead of reaching the lookups below.
        ensureResourcesAreFromSeparateDataProviders()

        // Ensure metrics are string metrics & get them configured
        val parentDataProviderConfiguration = dataProviderConfigurations[metricOnParentResource.resource.dataCollector.type]!!
        val parentResourceConfiguration = parentDataProviderConfiguration.resourceTypeToConfiguration[metricOnParentResource.resource.type]!!
        val parentMetricConfiguration = parentResourceConfiguration.metricTypeToConfiguration[metricOnParentResource.type]!!
        ensureStringMetricDataType(parentResourceConfiguration, parentMetricConfiguration)

        val childDataProviderConfiguration = dataProviderConfigurations[metricOnChildResource.resource.dataCollector.type]!!
        val childResourceConfiguration = childDataProviderConfiguration.resourceTypeToConfiguration[metricOnChildResource.resource.type]!!
        val childMetricConfiguration = childResourceConfiguration.metricTypeToConfiguration[metricOnChildResource.type]!!
        ensureStringMetricDataType(childResourceConfiguration, childMetricConfiguration)

        return InterDataProviderRelationshipConfiguration(
                metricOnParentResource.resource, parentResourceConfiguration.resourceKey, parentMetricConfiguration,
                metricOnChildResource.resource, childResourceConfiguration.resourceKey, childMetricConfiguration,
                valueCompareOperation)
    }

    private fun ensureResourcesAreFromSeparateDataProviders() {
        // The comparison ignores case, so collector types "Foo" and "foo" count as the same and
        // are rejected.
        if (metricOnParentResource.resource.dataCollector.type.equals(metricOnChildResource.resource.dataCollector.type, ignoreCase = true)) {
            throw InterDataProviderRelationshipConfiguration.Exception("InterDataProviderRelationship cannot be defined for resources within the same data collector. These relationships should be made in the data collector itself.")
        }
    }

    private fun ensureStringMetricDataType(resourceConfiguration: ResourceConfiguration, metricConfiguration: MetricConfiguration) {
        // The message names the metric type and the resource label so the offending definition can
        // be found.
        if (metricConfiguration.dataType != ExUnoDataType.STRING) {
            throw InterDataProviderRelationshipConfiguration.Exception("Metric '${metricConfiguration.metricType}' on resource type ${resourceConfiguration.resourceLabel}  must be of type STRING to be used for InterDataProviderRelationshipConfigurations.")
        }
    }
}

/*
 * Looks up the referenced metric's resource and metric configurations in a management pack
 * configuration. From them it builds a describe-XML licensing expression: the resource's base
 * expression, then ":" and the metric key string. It also builds a MetricSum license computation
 * over that resource key and metric key. Both public methods repeat the same two lookups, so a
 * missing metric type makes either one throw.
 */
package com.garterel.vrops.compiler.execution.configuration.user

import com.garterel.exuno.defref.IExUnoMetricDefRef
import com.garterel.vrops.compiler.execution.configuration.IManagementPackConfiguration
import com.garterel.vrops.compiler.execution.configuration.resources.MetricConfiguration
import com.garterel.vrops.compiler.execution.configuration.resources.ResourceConfiguration
import com.vmware.tvs.vrealize.adapter.core.LicenseComputation

/**
 * An implementation of [IndividualLicensingConfiguration] for a single Metric that will be used
 * to represent the licensable size of a ManagementPack.
 */
class MetricBasedLicensing(val metricDefRef: IExUnoMetricDefRef) : IndividualLicensingConfiguration() {
    /**
     * For example, a base expression "A:B" and a metric key "cpu|usage" give "A:B:cpu|usage".
     */
    override fun expressionForDescribeXml(iManagementPackConfiguration: IManagementPackConfiguration): String {
        val resourceConfiguration = getResourceConfiguration(iManagementPackConfiguration, metricDefRef.resource)
        val metricConfiguration = getMetricConfiguration(resourceConfiguration)

        return getBaseDescribeXmlExpression(iManagementPackConfiguration, resourceConfiguration) + ":" +
                metricConfiguration.metricKeyString()
    }

    override fun getLicenseComputation(iManagementPackConfiguration: IManagementPackConfiguration): LicenseComputation {
        val resourceConfiguration = getResourceConfiguration(iManagementPackConfiguration, metricDefRef.resource)
        val metricConfiguration = getMetricConfiguration(resourceConfiguration)

        // The computation is keyed by the resource key from the resource configuration, not by the
        // adapter instance type.
        return LicenseComputation.MetricSum(resourceConfiguration.resourceKey, metricConfiguration.metricKeyString())
    }

    private fun getMetricConfiguration(resourceConfiguration: ResourceConfiguration): MetricConfiguration {
        // The nullable cast keeps a missing type as null so the elvis below throws
        // IllegalStateException. A stored value that is not a MetricConfiguration would instead
        // fail the cast with ClassCastException.
        val metricConfiguration =
            resourceConfiguration.metricTypeToConfiguration[metricDefRef.type] as MetricConfiguration?

        return metricConfiguration ?: throw IllegalStateException(
            "Unable to find a MetricConfiguration with type [${metricDefRef.type}] in the " +
                    "IManagementPackConfiguration."
        )
    }
}

/*
 * Licenses one resource type by summing a custom metric over it. Both overrides first resolve the
 * resource's ResourceConfiguration from the management pack configuration, which throws
 * IllegalStateException when the data provider or resource type is missing. They then pair that
 * resource key with the metric key string.
 */
package com.garterel.vrops.compiler.execution.configuration.user

import com.garterel.exuno.defref.IExUnoResourceDefRef
import com.garterel.vrops.compiler.definition.resources.CustomMetricCalculation
import com.garterel.vrops.compiler.execution.configuration.IManagementPackConfiguration
import com.vmware.tvs.vrealize.adapter.core.LicenseComputation

/**
 * Describe an individual Licensable resource whose licensing value is the sum of the given custom metric
 * on the given ExUno Resource.
 */
class CustomMetricBasedLicensing(
        private val resourceDefRef: IExUnoResourceDefRef,
        private val customMetricCalculation: CustomMetricCalculation
) : IndividualLicensingConfiguration() {

    override fun expressionForDescribeXml(iManagementPackConfiguration: IManagementPackConfiguration): String {
        val resourceConfiguration = getResourceConfiguration(iManagementPackConfiguration, resourceDefRef)
        val expressionBase = getBaseDescribeXmlExpression(iManagementPackConfiguration, resourceConfiguration)

        // Appends the metric key to the base adapter-kind:resource-key expression, so adapter kind
        // A, resource key R and metric key M give A:R:M.
        return "$expressionBase:" + customMetricCalculation.metricConfiguration.metricKeyString()
    }

    override fun getLicenseComputation(iManagementPackConfiguration: IManagementPackConfiguration): LicenseComputation {
        val resourceConfiguration = getResourceConfiguration(iManagementPackConfiguration, resourceDefRef)
        return LicenseComputation.MetricSum(resourceConfiguration.resourceKey, customMetricCalculation.metricConfiguration.metricKeyString())
    }
}

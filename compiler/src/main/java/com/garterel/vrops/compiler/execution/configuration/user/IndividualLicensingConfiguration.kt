package com.garterel.vrops.compiler.execution.configuration.user

import com.garterel.exuno.defref.IExUnoResourceDefRef
import com.garterel.vrops.compiler.execution.configuration.IManagementPackConfiguration
import com.garterel.vrops.compiler.execution.configuration.resources.ResourceConfiguration
import com.vmware.tvs.vrealize.adapter.core.LicenseComputation

/**
 * Defines the resource(s) which are licensed as Individual.
 *
 * @see CustomMetricBasedLicensing
 */
sealed class IndividualLicensingConfiguration {

    /**
     * Both default to empty; the "with" builders replace the whole set rather than adding to it,
     * so repeated calls keep only the last arguments.
     */
    var additiveOsiResourceKinds: Set<IExUnoResourceDefRef> = mutableSetOf()
    var additiveCpuResourceKinds: Set<IExUnoResourceDefRef> = mutableSetOf()

    /**
     * Get the Expression as defined for the "Licensable_Resources" section of the
     * `describe.xml`.
     */
    abstract fun expressionForDescribeXml(iManagementPackConfiguration: IManagementPackConfiguration): String

    /**
     * Get the [LicenseComputation] for this licensing configuration.
     */
    abstract fun getLicenseComputation(iManagementPackConfiguration: IManagementPackConfiguration): LicenseComputation

    /**
     * Get the Licensable Resources current as defined by this Implementation. Skips the current defined
     * expression in the list returned.
     */
    fun allowableResourceKindsForDescribeXml(iManagementPackConfiguration: IManagementPackConfiguration): Set<String> {
        // Remove any resources which roll up into another one.
        return iManagementPackConfiguration.dataProviderConfigurations.values.flatMap { provider ->
            val resources = provider.resourceTypeToConfiguration.values
            // A resource is dropped when any resource in the same provider collapses metrics from
            // a key its own key ends with, so only the roll-up target stays licensable. The set
            // then removes this configuration's own expression.
            resources.filterNot { config -> resources.any { other -> other.collapseMetricsFromResources.any { config.resourceKey.endsWith(it) } } }
                .map { resource -> "${iManagementPackConfiguration.adapterKindString}:${resource.resourceKey}" }
        }.toMutableSet() - this.expressionForDescribeXml(iManagementPackConfiguration)
    }

    /**
     * Assign the provided [IExUnoResourceDefRef]s to be licensed as
     * ModuleType.OSI.
     */
    fun withAdditiveOsiResourceKinds(vararg resourceDefRefs: IExUnoResourceDefRef) = apply { this.additiveOsiResourceKinds = resourceDefRefs.toSet() }

    /**
     * Assign the provided [IExUnoResourceDefRef]s to be licensed as
     * ModuleType.CPU.
     */
    fun withAdditiveCpuResourceKinds(vararg resourceDefRefs: IExUnoResourceDefRef) = apply { this.additiveCpuResourceKinds = resourceDefRefs.toSet() }

    /**
     * Yields "adapterKind:resourceKey", the same form used for each entry of
     * allowableResourceKindsForDescribeXml, so set subtraction there can match it.
     */
    protected fun getBaseDescribeXmlExpression(iManagementPackConfiguration: IManagementPackConfiguration, resourceConfiguration: ResourceConfiguration): String {
        return "${iManagementPackConfiguration.adapterKindString}:${resourceConfiguration.resourceKey}"
    }

    /**
     * Throws IllegalStateException when the def ref's data collector type has no provider
     * configuration, or when that provider has no configuration for the resource type; it never
     * returns null.
     */
    internal fun getResourceConfiguration(iManagementPackConfiguration: IManagementPackConfiguration, resourceDefRef: IExUnoResourceDefRef): ResourceConfiguration {
        val dataProviderConfiguration = iManagementPackConfiguration.dataProviderConfigurations[resourceDefRef.dataCollector.type]
            ?: throw IllegalStateException("Unable to find a DataProviderConfiguration with type [${resourceDefRef.dataCollector.type}] in the provided IManagementPackConfiguration.")

        return dataProviderConfiguration.resourceTypeToConfiguration[resourceDefRef.type]
            ?: throw IllegalStateException("Unable to find a ResourceConfiguration with type [${resourceDefRef.type}] in the IManagementPackConfiguration.")
    }

    /**
     * Shared by all licensing configurations rather than tied to one instance.
     */
    companion object {

        /**
         * Key for the calculated Licensing Resource Value.
         */
        const val LICENSING_RESOURCE_COUNT_KEY: String = "Details|licensable_resource_count"
    }
}

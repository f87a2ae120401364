package com.garterel.vrops.compiler.execution.configuration.user

import com.garterel.exuno.defref.IExUnoResourceDefRef
import com.garterel.vrops.compiler.execution.configuration.IManagementPackConfiguration
import com.vmware.tvs.vrealize.adapter.core.LicenseComputation

/**
 * An implementation of [IndividualLicensingConfiguration] for a single Resource type that will be used
 * to represent the licensable size of a ManagementPack.
 *
 * Instead of using a metric contained within the Resource, this implementation represents licensing on top
 * of the actual count of the resources.
 *
 * @param resourceDefRefs The ResourceDefRefs that this license applies to
 */
class ResourceBasedLicensing(vararg resourceDefRefs: IExUnoResourceDefRef) : IndividualLicensingConfiguration() {
    /**
     * Copied into a list once at construction.
     */
    val licensableResourceDefRefs: List<IExUnoResourceDefRef> = resourceDefRefs.toList()

    override fun expressionForDescribeXml(iManagementPackConfiguration: IManagementPackConfiguration): String {
        // The expression is the adapter kind and adapter instance type joined by a colon, for
        // example "Kind:Instance"; the licensable resource references are not used here.
        return iManagementPackConfiguration.adapterKindString + ':' + iManagementPackConfiguration.adapterInstanceType
    }

    override fun getLicenseComputation(iManagementPackConfiguration: IManagementPackConfiguration): LicenseComputation {
        // Resource counts are read from a count metric on the adapter instance, so that metric
        // must be published under this exact key.
        return LicenseComputation.MetricSum(
            iManagementPackConfiguration.adapterInstanceType,
            "Details|licensable_resource_count"
        )
    }
}

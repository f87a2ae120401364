package com.garterel.vrops.compiler.execution.configuration.user

import com.vmware.tvs.vrealize.adapter.core.licensing.ModuleType

/**
 * Defines the [ModuleType] used along with the individual and suite based
 * [IndividualLicensingConfiguration] and
 * [Suite] configurations.
 *
 * @see [CustomMetricBasedLicensing]
 */
data class LicensingConfiguration(
    val licenseKey: String,
    val module: ModuleType,
    val individual: IndividualLicensingConfiguration,
    val suite: Suite
)

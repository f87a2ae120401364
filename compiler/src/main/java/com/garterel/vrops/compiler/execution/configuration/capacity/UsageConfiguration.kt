package com.garterel.vrops.compiler.execution.configuration.capacity

import com.garterel.exuno.common.ExUnoUnit

/**
 * A class that stores metadata (e.g. name, label, etc.), usage metric (numerator), capacity metric (denominator), and whether or not to include the object in
 * what if scenarios
 *
 * @param name The machine name of the usage definition. This must be unique from the other [UsageConfiguration] names that will be returned to the platform
 * @param label The label of the usage model
 * @param units The units of the usage model
 * @param capacityMetricKeyString The metric key string of the capacity metric (denominator, 100% point of the resource)
 * @param usageMetricKeyString The metric key string of the usage metric (Numerator, usage point of the resource)
 * @param whatIfApplicable Whether or not this usage model should be used in what-if scenarios
 */
class UsageConfiguration(
    val name: String,
    val label: String,
    val units: ExUnoUnit,
    val capacityMetricKeyString: String,
    val usageMetricKeyString: String,
    val whatIfApplicable: Boolean = true,
    val publishMetrics: Boolean = true)

package com.garterel.vrops.compiler.definition.capacity

import com.garterel.exuno.defref.IExUnoMetricDefRef
import com.garterel.vrops.compiler.execution.configuration.capacity.UsageConfiguration
import com.garterel.vrops.compiler.execution.configuration.resources.MetricConfiguration

/**
 * Default arguments give a usage model that applies to what-if scenarios and publishes its metrics
 * unless told otherwise.
 */
public class UsageModel
/**
 * Describes a usage model made of a capacity metric and a usage metric. It is turned into a
 * [UsageConfiguration] once the matching metric configurations are known. Both metrics must use
 * the same units.
 *
 * @param name: the name of the usage model.
 * @param label: the label of the usage model.
 * @param capacityMetricKey: the type of the metric that holds the capacity value.
 * @param usageMetricKey: the type of the metric that holds the usage value.
 * @param whatIfApplicable: whether this usage model applies to what-if scenarios.
 * @param publishMetrics: whether the usage metrics are published.
 */
(
    public val name: String,
    public val label: String,
    public val capacityMetricKey: String,
    public val usageMetricKey: String,
    public val whatIfApplicable: Boolean = true,
    public val publishMetrics: Boolean = true
        ) {

    /**
     * Creates a usage model from metric references, using their types as the metric keys.
     */
    public constructor(
        name: String,
        label: String,
        capacityMetricReference: IExUnoMetricDefRef,
        usageMetricReference: IExUnoMetricDefRef,
        whatIfApplicable: Boolean = true,
        publishMetrics: Boolean = true
    ) : this(
        name,
        label,
        capacityMetricReference.type,
        usageMetricReference.type,
        whatIfApplicable,
        publishMetrics
    )

    // Takes the configurations already resolved for the capacity and usage metric keys and throws
    // IllegalArgumentException when their units differ.
    internal fun build(
        capacityMetricConfiguration: MetricConfiguration,
        usageMetricConfiguration: MetricConfiguration
    ) : UsageConfiguration {
        // Capacity and usage are compared directly, so a mismatch in units fails the build here
        // rather than producing a configuration whose numbers cannot be compared.
        if (capacityMetricConfiguration.units != usageMetricConfiguration.units) {
            throw IllegalArgumentException("The units, " +
                    capacityMetricConfiguration.units.toString() + " and " +
                    usageMetricConfiguration.units.toString() +
                    ", in the corresponding MetricConfigurations with keys ["+
                    capacityMetricConfiguration.metricKeyString() + "] and [" +
                    usageMetricConfiguration.metricKeyString() + "] do not match")
        }

        // Only the capacity units are passed on; the check above guarantees they equal the usage
        // units.
        return UsageConfiguration(
            this.name,
            this.label,
            capacityMetricConfiguration.units,
            capacityMetricConfiguration.metricKeyString(),
            usageMetricConfiguration.metricKeyString(),
            this.whatIfApplicable,
            this.publishMetrics
        )
    }

}

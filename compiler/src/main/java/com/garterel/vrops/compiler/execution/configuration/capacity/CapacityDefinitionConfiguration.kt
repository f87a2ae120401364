/*
 * Turns user usage models into the capacity definition returned to the platform. For each model,
 * it looks up the capacity and usage metric configurations by key and requires both to be included
 * in the management pack. It then builds a `UsageConfiguration` from them and finally rejects
 * duplicate names. Any failure throws `IllegalArgumentException`, so no partial result is
 * produced.
 */
package com.garterel.vrops.compiler.execution.configuration.capacity

import com.garterel.vrops.compiler.definition.capacity.UsageModel
import com.garterel.vrops.compiler.execution.configuration.resources.MetricConfiguration

/**
 * A class that validates and returns the [UsageConfiguration] configurations.
 *
 * @param resourceContainers A list of [UsageConfiguration] objects this will be returned to the platform
 */
class CapacityDefinitionConfiguration(val resourceContainers: List<UsageConfiguration>){

    /**
     * `build` is the only way here to obtain an instance whose names have been checked; the public
     * constructor skips every check.
     */
    companion object {
        /**
         *
         * @param usageModels the [UsageModel]s the user has created
         * @param metricTypeToConfiguration a map of metric keys (strings) to metric configurations
         */
        internal fun build(usageModels: List<UsageModel>,
                           metricTypeToConfiguration: Map<String, MetricConfiguration>) : CapacityDefinitionConfiguration {
            // Models are processed in list order, so the first model with a missing or excluded
            // metric determines the exception thrown.
            val resourceContainers = usageModels.map{
                val capacityMetricConfiguration = getMetricConfiguration(metricTypeToConfiguration, it.capacityMetricKey)
                val usageMetricConfiguration = getMetricConfiguration(metricTypeToConfiguration, it.usageMetricKey)
                // Both metrics must be returned to the platform, because the usage configuration
                // refers to them by key.
                ensureMetricIsReturnedToPlatform(capacityMetricConfiguration)
                ensureMetricIsReturnedToPlatform(usageMetricConfiguration)
                it.build(capacityMetricConfiguration, usageMetricConfiguration)
            }

            // The duplicate check runs only after every model has built successfully. For names
            // cpu, mem, cpu, the cpu group has size 2, so the message lists [cpu].
            val groups = resourceContainers.groupBy { it.name }
            val duplicates = groups.filter { it.value.size > 1 }
            if(duplicates.isNotEmpty()){
                throw IllegalArgumentException("The following UsageConfiguration names are not unique: ${duplicates.keys}")
            }
            return CapacityDefinitionConfiguration(resourceContainers)
        }

        /**
         * A key absent from the map throws rather than yielding null.
         */
        private fun getMetricConfiguration(metricConfigurationMap: Map<String, MetricConfiguration>, key: String): MetricConfiguration{
            return metricConfigurationMap[key] ?: throw IllegalArgumentException("A MetricConfiguration with a key of [$key] was not found in the associated ResourceConfiguration")
        }

        private fun ensureMetricIsReturnedToPlatform(metricConfiguration: MetricConfiguration){
            if(!metricConfiguration.includeInManagementPack) throw IllegalArgumentException("The MetricConfiguration for metric with key [${metricConfiguration.metricKeyString()}] is preventing the metric from being returned to the platform")
        }
    }
}

package com.garterel.vrops.compiler.definition.alerting

import com.garterel.vrops.compiler.execution.configuration.alerting.NotConfiguration
import com.garterel.vrops.compiler.execution.configuration.alerting.SymptomSetConfigurationElement
import com.garterel.vrops.compiler.execution.configuration.resources.MetricConfiguration

/**
 * Represents a node that corresponds to a "not" modifier on a SymptomDefinition
 *
 * @param symptom The SymptomDefinition that requires the "not" modifier
 *
 * @see SymptomSetNode
 * @see SymptomSetLeafNode
 * @see NotConfiguration
 */
class Not(private val symptom: SymptomDefinition) : SymptomSetLeafNode() {

    //Depth is undefined for a symptom
    override val depth: Int = 0

    /**
     * Wraps the symptom's built configuration, which uses the given resourceKey and metric map, in
     * a NotConfiguration.
     */
    override fun build(resourceKey: String,
                       metricConfigurationMap: Map<String, MetricConfiguration>): SymptomSetConfigurationElement {
        return NotConfiguration(
                symptom.build(resourceKey, metricConfigurationMap))
    }
}

package com.garterel.vrops.compiler.definition.alerting

import com.garterel.vrops.compiler.execution.configuration.alerting.AllConfiguration
import com.garterel.vrops.compiler.execution.configuration.alerting.SymptomSetConfigurationNode
import com.garterel.vrops.compiler.execution.configuration.resources.MetricConfiguration

/**
 * Represents a node containing a "require all" modifier
 *
 * @param symptomElements Represents a collection of [SymptomSetElement] objects
 *
 * @see SymptomSetNode
 */
class RequireAll(vararg symptomElements: SymptomSetElement) : SymptomSetNode(*symptomElements) {

    /**
     * The built configuration gets this node's type, and its elements are built with the same
     * resourceKey and metric map.
     */
    override fun build(resourceKey: String,
                       metricConfigurationMap: Map<String, MetricConfiguration>): SymptomSetConfigurationNode {
        return AllConfiguration(type, *buildElements(resourceKey, metricConfigurationMap))
    }
}

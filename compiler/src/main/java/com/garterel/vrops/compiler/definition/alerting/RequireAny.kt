package com.garterel.vrops.compiler.definition.alerting

import com.garterel.vrops.compiler.execution.configuration.alerting.AnyConfiguration
import com.garterel.vrops.compiler.execution.configuration.alerting.SymptomSetConfigurationNode
import com.garterel.vrops.compiler.execution.configuration.resources.MetricConfiguration

/**
 * Represents a node containing a "require any" modifier
 *
 * @param symptomElements Represents a collection of [SymptomSetElement] objects
 *
 * @see SymptomSetNode
 */
class RequireAny(vararg symptomElements: SymptomSetElement) : SymptomSetNode(*symptomElements) {

    /**
     * The built configuration gets this node's type, and its elements are built with the same
     * resourceKey and metric map.
     */
    override fun build(resourceKey: String,
                       metricConfigurationMap: Map<String, MetricConfiguration>): SymptomSetConfigurationNode {
        return AnyConfiguration(type, *buildElements(resourceKey, metricConfigurationMap))
    }
}

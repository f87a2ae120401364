package com.garterel.vrops.compiler.definition.alerting

import com.garterel.vrops.compiler.execution.configuration.alerting.AllConfiguration
import com.garterel.vrops.compiler.execution.configuration.alerting.SymptomSetConfigurationElement
import com.garterel.vrops.compiler.execution.configuration.alerting.SymptomSetConfigurationNode
import com.garterel.vrops.compiler.execution.configuration.resources.MetricConfiguration

/**
 * Conditions can be either at distinct conditions OR they can be a set of [Condition].
 */
abstract class SymptomSetNode(private vararg val symptomElements: SymptomSetElement)
    : SymptomSetElement() {

    /**
     * Depth is one more than the deepest child, e.g. a node holding only definitions is 1 and a
     * node holding that node is 2; with no children it is 1.
     */
    override val depth: Int = 1 + (symptomElements.maxByOrNull { symptomElement -> symptomElement.depth }?.depth ?: 0)

    // Symptom definitions get grouped in a SymptomSet. As soon as one child symptom element is not a leaf,
    // there will not only be one set, but a "sets" logic.
    protected val type = if (symptomElements.all { symptomElement -> symptomElement is SymptomSetLeafNode })
        /**
         * Fixed at construction from the children, so an empty node is SET, since all() is true
         * for no elements.
         */
        SymptomSetNodeType.SET else SymptomSetNodeType.SETS

    abstract override fun build(resourceKey: String, metricConfigurationMap: Map<String, MetricConfiguration>) : SymptomSetConfigurationNode

    /**
     * Children are built in their given order, so the output array keeps the same order as the
     * constructor arguments.
     */
    protected fun buildElements(resourceKey: String, metricConfigurationMap: Map<String, MetricConfiguration>) : Array<SymptomSetConfigurationElement> {
        return when (type) {
            // If they are all leaf node elements, they can just be built individually.
            SymptomSetNodeType.SET -> symptomElements.map { symptomElement -> symptomElement.build(resourceKey, metricConfigurationMap) }.toTypedArray()
            // With a mixed "set"-and-"sets" structure, all leaf node children need to be wrapped in a "set".
            SymptomSetNodeType.SETS -> symptomElements.map { symptomElement ->
                if (symptomElement is SymptomSetLeafNode) {
                    // A leaf node needs to be wrapped in its own set.
                    AllConfiguration(SymptomSetNodeType.SET, symptomElement.build(resourceKey, metricConfigurationMap))
                } else {
                    // Otherwise, just build the symptom element determined not to be a leaf.
                    symptomElement.build(resourceKey, metricConfigurationMap)
                }
            }.toTypedArray()
        }
    }
}

package com.garterel.vrops.compiler.definition.alerting

import com.garterel.vrops.compiler.execution.configuration.alerting.SymptomSetConfigurationElement
import com.garterel.vrops.compiler.execution.configuration.resources.MetricConfiguration

/**
 * Conditions can be either at distinct conditions ([SymptomDefinition], [SymptomSetLeafNode]) or they can
 * be a set of [Condition] ([SymptomSetNode]).
 */
sealed class SymptomSetElement {
    /**
     * Builds the configuration for this element under the given resource key;
     * metricConfigurationMap resolves metric keys used by leaf conditions.
     */
    internal abstract fun build(resourceKey: String, metricConfigurationMap: Map<String, MetricConfiguration>): SymptomSetConfigurationElement

    // An element has a nesting depth.
    // A leaf node always has a depth of 0, aka a SymptomDefinition. A SymptomDefinition per se is not a symptom set,
    // however, it helps the API simplicity and nesting to just treat it like a sub-level of a symptomSets structure.
    internal abstract val depth: Int
}

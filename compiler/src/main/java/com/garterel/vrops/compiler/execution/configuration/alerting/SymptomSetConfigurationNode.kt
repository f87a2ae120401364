/*
 * Abstract symptom-set element that pairs a node type with any number of child elements as
 * triggers.
 */
package com.garterel.vrops.compiler.execution.configuration.alerting

import com.garterel.vrops.compiler.definition.alerting.SymptomSetNodeType

abstract class SymptomSetConfigurationNode(
        val symptomSetNodeType: SymptomSetNodeType,
        vararg val triggers: SymptomSetConfigurationElement
) : SymptomSetConfigurationElement() {

}

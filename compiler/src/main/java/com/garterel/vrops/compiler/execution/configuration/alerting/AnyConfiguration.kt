/*
 * A symptom-set node that groups its elements as an any-of set. Its id and symptoms are recomputed
 * from triggers on every access.
 */
package com.garterel.vrops.compiler.execution.configuration.alerting

import com.garterel.vrops.compiler.definition.alerting.SymptomSetNodeType

class AnyConfiguration(
    type: SymptomSetNodeType,
    vararg symptomElements: SymptomSetConfigurationElement
) : SymptomSetConfigurationNode(type, *symptomElements) {
    /**
     * Sorting makes the id independent of element order, so triggers b and a give any-a-b-.
     */
    override val id: String
        get() = "any-${triggers.map { it.id }.sorted().joinToString(separator = "-")}-"
    override val symptoms: List<SymptomConfiguration>
        get() = triggers.flatMap(SymptomSetConfigurationElement::symptoms)
}

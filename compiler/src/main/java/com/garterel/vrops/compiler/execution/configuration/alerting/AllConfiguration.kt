/*
 * A symptom-set node that groups its elements as an all-of set. Its id and symptom list are
 * recomputed from triggers on every access.
 */
package com.garterel.vrops.compiler.execution.configuration.alerting

import com.garterel.vrops.compiler.definition.alerting.SymptomSetNodeType

class AllConfiguration(
    type: SymptomSetNodeType,
    vararg symptomElements: SymptomSetConfigurationElement
) : SymptomSetConfigurationNode(type, *symptomElements) {
    /**
     * Sorting makes the id independent of element order, so triggers b and a give all-a-b-.
     */
    override val id: String
        get() = "all-${triggers.map { it.id }.sorted().joinToString(separator = "-")}-"
    override val symptoms: List<SymptomConfiguration>
        get() = triggers.flatMap(SymptomSetConfigurationElement::symptoms)
}

/*
 * Describes one alert definition: its label, type and subtype, wait and cancel cycles (both
 * default to 1), impact, recommendation text, and the symptom-set tree that triggers it. The id is
 * computed once from the tree's id and kept within a length limit. The internal constructor builds
 * the whole alert from a single symptom's settings.
 */
package com.garterel.vrops.compiler.execution.configuration.alerting

import com.garterel.vrops.compiler.definition.alerting.SymptomSetNodeType
import com.garterel.vrops.compiler.generation.DescribeEnums.AlertDefinition.AlertSubType
import com.garterel.vrops.compiler.generation.DescribeEnums.AlertDefinition.AlertType
import com.garterel.vrops.compiler.generation.DescribeEnums.AlertDefinition.State.Impact.Key

data class AlertConfiguration(
    val label: String,
    val alertType: AlertType,
    val alertSubType: AlertSubType,
    val waitCycle: Int = 1,
    val cancelCycle: Int = 1,
    val impact: Key,
    val recommendationText: String,
    val symptomSetConfigurationNode: SymptomSetConfigurationNode,
) {
    // Ids longer than the limit are cut short and suffixed with a hex hash of the full id
    val id = ("alert-${symptomSetConfigurationNode.id}").let { id ->
        val maxIdLength = 250

        if (id.length > maxIdLength) {
            // The result is always exactly maxIdLength characters. For example, an 8-character hex
            // hash keeps the first 242 characters of the id.
            val idHash = id.hashCode().toString(16)
            id.substring(startIndex = 0, endIndex = maxIdLength - idHash.length) + idHash
        } else {
            id
        }
    }

    /**
     * Copies the alert fields from the symptom and wraps it as the only element of an
     * AllConfiguration of type SET.
     */
    internal constructor(symptomConfiguration: SymptomConfiguration) : this(
        symptomConfiguration.label,
        symptomConfiguration.alertType,
        symptomConfiguration.alertSubType,
        symptomConfiguration.waitCycle,
        symptomConfiguration.cancelCycle,
        symptomConfiguration.alertImpact,
        symptomConfiguration.alertRecommendation,
        AllConfiguration(SymptomSetNodeType.SET, symptomConfiguration)
    )
}

package com.garterel.vrops.compiler.execution.configuration.alerting

import com.garterel.vrops.compiler.generation.DescribeEnums.AlertDefinition.AlertSubType
import com.garterel.vrops.compiler.generation.DescribeEnums.AlertDefinition.AlertType
import com.garterel.vrops.compiler.generation.DescribeEnums.AlertDefinition.State.Impact.Key
import com.garterel.vrops.compiler.generation.DescribeEnums.Symptoms.Severity

/**
 * Class that represents the configuration for a symptom
 */
class SymptomConfiguration(
        override val id: String,
        val label: String,
        val severity: Severity,
        val condition: Condition,

        val alertRecommendation: String,
        val waitCycle: Int,
        val cancelCycle: Int,

        /**
         * If this is true then, if this symptom is activated, it will create an alert based on
         * the details provided in the rest of the fields. If this is false then this symptom
         * must be included in another symptom set that creates the alert
         */
        val createAlertDefinitionForSymptom: Boolean,

        // Alert Definition specific settings
        val alertType: AlertType,
        val alertSubType: AlertSubType,
        val alertImpact: Key

) : SymptomSetConfigurationElement(), Comparable<SymptomConfiguration> {

    /**
     * Used as an equality test, not an ordering: any difference returns -1 in both directions, so
     * this breaks sorting and is only meaningful when checking for 0.
     */
    override fun compareTo(other: SymptomConfiguration): Int {
        val rawValuesCompare = id == other.id && label == other.label
                && severity == other.severity
                && alertRecommendation == other.alertRecommendation
                && waitCycle == other.waitCycle
                && cancelCycle == other.cancelCycle
                && createAlertDefinitionForSymptom == other.createAlertDefinitionForSymptom
                && alertType == other.alertType
                && alertSubType == other.alertSubType
                && alertImpact == other.alertImpact
        if(!rawValuesCompare) {
            return -1
        }
        // Only the type-and-operator parts of the conditions are compared; a metric condition's
        // metricType and value, or an event's message, are ignored.
        val conditionsCompare = condition.typeAndOperator.operatorName == other.condition.typeAndOperator.operatorName
                && condition.typeAndOperator.operatorValue == other.condition.typeAndOperator.operatorValue
                && condition.typeAndOperator.type == other.condition.typeAndOperator.type
                && condition.typeAndOperator.valueType == other.condition.typeAndOperator.valueType
        return if(conditionsCompare)
            0
        else
            -1
    }

    /**
     * A single symptom acts as a set element containing just itself.
     */
    override val symptoms: List<SymptomConfiguration>
        get() = listOf(this)

    companion object {

        const val SYMPTOM_ID_PREFIX = "symptom-"

        // For resource key "host" and event type "down" this gives "symptom-host-down"; ids stay
        // unique only while the type is unique per resource.
        fun getSymptomIdForEventConfiguration(resourceKey: String, eventConfiguration: EventConfiguration): String
                = "$SYMPTOM_ID_PREFIX$resourceKey-${eventConfiguration.type}"
    }
}

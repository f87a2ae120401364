package com.garterel.vrops.compiler.definition.alerting

import com.garterel.vrops.compiler.execution.configuration.alerting.AlertConfiguration
import com.garterel.vrops.compiler.execution.configuration.resources.MetricConfiguration
import com.garterel.vrops.compiler.generation.DescribeEnums.AlertDefinition.AlertSubType
import com.garterel.vrops.compiler.generation.DescribeEnums.AlertDefinition.AlertType
import com.garterel.vrops.compiler.generation.DescribeEnums.AlertDefinition.State.Impact.Key
import com.garterel.vrops.compiler.generation.DescribeEnums.AlertDefinition.State.SymptomSet.Operator

/**
 * Holds a single alert and its symptom set; a symptom set may be nested at most two levels deep.
 */
class AlertDefinition
constructor(private val label: String,
            private val alertType: AlertType,
            private val alertSubType: AlertSubType,
            waitCycle: Int = 1,
            cancelCycle: Int = 1,
            private val impact: Key = Key.Health,
            private val recommendationText: String,
            private val symptomSet: SymptomSetNode) {

    /*
     * NOTE: waitCycle and cancelCycle are kept at a minimum of one.
     */

    constructor(label: String,
                alertType: AlertType,
                alertSubType: AlertSubType,
                waitCycle: Int = 1,
                cancelCycle: Int = 1,
                impact: Key = Key.Health,
                symptomSetOperator: Operator = Operator.And,
                recommendationText: String,
                vararg symptomDefinitions: SymptomDefinition)
            : this(label, alertType, alertSubType, waitCycle, cancelCycle, impact, recommendationText,
            if (symptomSetOperator == Operator.And) {
                // Operator.And becomes RequireAll, and every other operator becomes RequireAny.
                RequireAll(*symptomDefinitions)
            } else {
                RequireAny(*symptomDefinitions)
            }) {}

    // Builds a single-symptom alert whose settings all come from the symptom, wrapped in
    // RequireAll.
    constructor(symptomDefinition: SymptomDefinition)
            : this(label = symptomDefinition.label,
            alertType = symptomDefinition.alertType,
            alertSubType = symptomDefinition.alertSubType,
            waitCycle = symptomDefinition.waitCycle,
            cancelCycle = symptomDefinition.cancelCycle,
            impact = symptomDefinition.alertImpact,
            recommendationText = symptomDefinition.alertRecommendation,
            symptomSet = RequireAll(symptomDefinition)) {}

    // Zero or negative cycle counts are raised to one, so a value of 0 gives 1.
    private val waitCycle: Int = waitCycle.coerceAtLeast(1)
    private val cancelCycle: Int = cancelCycle.coerceAtLeast(1)

    /**
     * Builds the AlertConfiguration object and applies the [resourceKey] to the SymptomSet.
     * Since SymptomDefinitions contain resourceKeys themselves, it is the responsibility of the
     * developer to ensure that the resourceKeys they want to use are in agreement (They should share
     * the same desired resourceKey).
     *
     * @param resourceKey The resourceKey to be utilized by the AlertConfiguration and SymptomSet
     */
    internal fun build(resourceKey: String,
                       metricConfigurationMap: Map<String, MetricConfiguration>): AlertConfiguration {
        // The depth is checked here, at build time, and not in the constructor, so an overly deep
        // tree is only rejected when it gets built.
        if (this.symptomSet.depth > 2) {
            throw Exception("SymptomSets cannot be nested more than two levels deep")
        }
        // The same resourceKey is passed down to every symptom in the tree.
        return AlertConfiguration(label,
                alertType,
                alertSubType,
                waitCycle,
                cancelCycle,
                impact,
                recommendationText,
                symptomSet.build(resourceKey, metricConfigurationMap))
    }
}

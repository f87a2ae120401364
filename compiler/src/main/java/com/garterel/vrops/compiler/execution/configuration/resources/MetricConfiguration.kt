/*
 * Holds the settings for one metric, seeded from an IMetricDefinition, and turns a collected
 * ExUnoMetric into the metric that is sent on. Most fields are mutable, so callers can change the
 * type, units, group or class, and can add value manipulations before calling
 * applyConfigurationToMetric. That call runs the manipulations in the order they were added and
 * then builds a new ExUnoMetric for the configured dataType. It returns null when the metric is
 * excluded or is produced by a super metric formula or a custom calculation.
 */
package com.garterel.vrops.compiler.execution.configuration.resources

import com.garterel.exuno.common.ExUnoCategory
import com.garterel.exuno.common.ExUnoDataType
import com.garterel.exuno.common.ExUnoMetricClass
import com.garterel.exuno.common.ExUnoUnit
import com.garterel.exuno.definition.IMetricDefinition
import com.garterel.exuno.result.ExUnoMetric
import com.garterel.vrops.compiler.EX_UNO_VERSION
import com.garterel.vrops.compiler.definition.resources.CustomMetricCalculation
import com.vmware.vim25.ObjectContent

class MetricConfiguration(
        metricDefinition: IMetricDefinition
) {
    val metricDefinition: IMetricDefinition = metricDefinition
    /**
     * Fixed at construction from the definition's category, so later changes to metricGroupArray
     * do not change it.
     */
    private val category = ExUnoCategory(metricDefinition.category)
    var dataType: ExUnoDataType = metricDefinition.dataType
    var description: String? = metricDefinition.description
    /**
     * A definition that is both key and property becomes KEY, because isKey is checked first.
     */
    var metricClass = if(metricDefinition.isKey) ExUnoMetricClass.KEY
                        else if(metricDefinition.isProperty) ExUnoMetricClass.PROPERTY
                        else ExUnoMetricClass.METRIC
    /**
     * Each lambda returns Unit, so it can only act by changing the ExUnoMetric passed to it. They
     * run before the data type conversion, so any value they set is what gets converted.
     */
    val metricValueManipulations: MutableList<(ExUnoMetric, Map<String, List<ObjectContent>>) -> Unit> = mutableListOf()
    var units: ExUnoUnit = metricDefinition.units
    var customMetricCalculation: CustomMetricCalculation? = null
    var includeInManagementPack = true
    var metricGroupArray = arrayOf(metricDefinition.category.toString())
    var metricType: String = metricDefinition.type
    var metricLabel: String = metricDefinition.typeLabel
    var superMetricFormula = ""
    var isHidden = metricDefinition.isHidden


    /**
     * For example, group ["CPU"] and type "usage" give "CPU|usage".
     */
    fun metricKeyString() = (metricGroupArray + metricType).joinToString(separator = "|")

    fun applyConfigurationToMetric(exUnoMetric: ExUnoMetric, vSphereClientResults: Map<String, List<ObjectContent>>) : ExUnoMetric? {
        // Metrics that are left out of the pack or computed elsewhere produce no output, and their
        // manipulations are not run.
        if(!includeInManagementPack || superMetricFormula.isNotBlank() || customMetricCalculation != null) {
            return null
        }

        metricValueManipulations.forEach {
            it(exUnoMetric, vSphereClientResults)
        }

        // The output takes its type and label from metricDefinition, not from metricType or
        // metricLabel. It takes class, units and category from this configuration.
        return when(dataType) {
            // STRING and BOOLEAN pass the value through even when it is null.
            ExUnoDataType.STRING -> ExUnoMetric(metricDefinition.type,
                                        metricDefinition.typeLabel,
                                        exUnoMetric.stringValue,
                                        metricClass,
                                        units,
                                        category,
                                        exUnoMetric.timestampProperty,
                                        exUnoMetric.tags)
            ExUnoDataType.BOOLEAN -> ExUnoMetric(metricDefinition.type,
                                        metricDefinition.typeLabel,
                                        exUnoMetric.booleanValue,
                                        metricClass,
                                        units,
                                        category,
                                        exUnoMetric.timestampProperty,
                                        exUnoMetric.tags)
            // INTEGER, FLOAT and COUNTER give null instead of a metric when the matching value is
            // missing.
            ExUnoDataType.INTEGER -> exUnoMetric.intValue?.let { intValue ->
                ExUnoMetric(metricDefinition.type,
                            metricDefinition.typeLabel,
                            intValue.toInt(),
                            metricClass,
                            units,
                            category,
                            exUnoMetric.timestampProperty,
                            exUnoMetric.tags)
            }
            // COUNTER uses the same float path as FLOAT.
            ExUnoDataType.FLOAT,
            ExUnoDataType.COUNTER -> exUnoMetric.floatValue?.let { floatValue ->
                ExUnoMetric(metricDefinition.type,
                            metricDefinition.typeLabel,
                            floatValue.toFloat(),
                            metricClass,
                            units,
                            category,
                            exUnoMetric.timestampProperty,
                            exUnoMetric.tags)
            }
            else ->{
                // ENUM is only handled when EX_UNO_VERSION is at least 5.3.0, and it is sent as
                // its string value.
                if(EX_UNO_VERSION.atLeast(5, 3, 0) && dataType == ExUnoDataType.ENUM) {
                    ExUnoMetric(metricDefinition.type,
                            metricDefinition.typeLabel,
                            exUnoMetric.stringValue,
                            metricClass,
                            units,
                            category,
                            exUnoMetric.timestampProperty,
                            exUnoMetric.tags)
                }
                else if (EX_UNO_VERSION.atLeast(6, 0, 0) && dataType == ExUnoDataType.DELIMITED_STRING) {
                    // DELIMITED_STRING requires at least 6.0.0 and is also sent as a string.
                    ExUnoMetric(metricDefinition.type,
                            metricDefinition.typeLabel,
                            exUnoMetric.stringValue,
                            metricClass,
                            units,
                            category,
                            exUnoMetric.timestampProperty,
                            exUnoMetric.tags)
                }
                    else {
                        // Any other type throws, as do ENUM and DELIMITED_STRING on versions below
                        // their thresholds.
                        throw UnsupportedOperationException("A case for ExUnoDataType.${dataType.name} has not yet been defined")
                    }
            }
        }
    }


}

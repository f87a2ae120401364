// Stand-in for ExUno (the maker's data-collection library): a collected metric a collector builds.
package com.garterel.exuno.result

import com.garterel.exuno.common.ExUnoCategory
import com.garterel.exuno.common.ExUnoDataType
import com.garterel.exuno.common.ExUnoMetricClass
import com.garterel.exuno.common.ExUnoUnit
import java.math.BigInteger
import java.util.Date

/**
 * A metric, property or key of a resource.
 *
 * [key] is the metric type and [name] its label. The data type is [dataType] when given,
 * otherwise it follows the value: Boolean is BOOLEAN, Byte/Short/Int/Long/BigInteger INTEGER,
 * any other Number FLOAT, anything else STRING.
 */
open class ExUnoMetric(
    key: String,
    name: String,
    value: Any?,
    metricClass: ExUnoMetricClass = ExUnoMetricClass.METRIC,
    units: ExUnoUnit = ExUnoUnit.NONE,
    category: ExUnoCategory? = ExUnoCategory.UNCATEGORIZED,
    val timestampProperty: Date = Date(),
    val tags: Set<String> = emptySet(),
    dataType: ExUnoDataType? = null
) : IMetric {

    private val metricType: String = key
    private val metricLabel: String = name
    private val rawValue: Any? = value
    private val metricClassValue: ExUnoMetricClass = metricClass
    private val unitsValue: ExUnoUnit = units
    private val categoryValue: ExUnoCategory? = category
    private val dataTypeValue: ExUnoDataType = dataType ?: dataTypeOf(value)

    /** Copy of another metric, keeping its data type (COUNTER too); tags are kept from an ExUnoMetric. */
    constructor(metric: IMetric) : this(
        metric.type,
        metric.typeLabel,
        metric.value,
        metric.metricClass,
        metric.units,
        metric.category,
        metric.timestamp,
        (metric as? ExUnoMetric)?.tags ?: emptySet(),
        metric.dataType
    )

    override fun getType(): String = metricType

    override fun getTypeLabel(): String = metricLabel

    override fun getCategory(): ExUnoCategory? = categoryValue

    override fun getMetricClass(): ExUnoMetricClass = metricClassValue

    override fun isKey(): Boolean = metricClassValue == ExUnoMetricClass.KEY

    override fun isProperty(): Boolean = metricClassValue == ExUnoMetricClass.PROPERTY

    override fun getUnits(): ExUnoUnit = unitsValue

    override fun getTimestamp(): Date = timestampProperty

    override fun getDataType(): ExUnoDataType = dataTypeValue

    override fun getValue(): Any? = rawValue

    /** The number, a parsed numeric text, or null. */
    override fun getNumberValue(): Number? = when (rawValue) {
        is Number -> rawValue
        is String -> rawValue.trim().let { it.toLongOrNull() ?: it.toDoubleOrNull() }
        else -> null
    }

    override fun getStringValue(): String? = rawValue?.toString()

    /** A Boolean value, or a text "true"/"false" in any case; otherwise null. */
    val booleanValue: Boolean?
        get() = when (rawValue) {
            is Boolean -> rawValue
            is String -> when (rawValue.trim().lowercase()) {
                "true" -> true
                "false" -> false
                else -> null
            }
            else -> null
        }

    /** The value as a whole number, or null when it is not numeric. */
    val intValue: Long?
        get() = getNumberValue()?.toLong()

    /** The value as a floating-point number, or null when it is not numeric. */
    val floatValue: Double?
        get() = getNumberValue()?.toDouble()

    override fun toString(): String =
        "${javaClass.simpleName}(type=$metricType, label=$metricLabel, value=$rawValue, dataType=$dataTypeValue, " +
            "class=$metricClassValue, units=$unitsValue, category=$categoryValue, timestamp=${timestampProperty.time})"

    private companion object {
        fun dataTypeOf(value: Any?): ExUnoDataType = when (value) {
            is Boolean -> ExUnoDataType.BOOLEAN
            is Byte, is Short, is Int, is Long, is BigInteger -> ExUnoDataType.INTEGER
            is Number -> ExUnoDataType.FLOAT
            else -> ExUnoDataType.STRING
        }
    }
}

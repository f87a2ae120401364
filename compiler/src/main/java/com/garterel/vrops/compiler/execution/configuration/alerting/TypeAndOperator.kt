/*
 * A sealed hierarchy pairs each kind of symptom condition with its operator and the kind of value
 * compared against it. Each subclass fixes `type` and `valueType` as constants. It takes
 * `operatorName` from the operator enum constant's `name` and `operatorValue` from its
 * `toString()`. `MetricEvent` and `MessageEvent` take no argument because each hard-wires a single
 * operator.
 */
package com.garterel.vrops.compiler.execution.configuration.alerting

import com.garterel.vrops.compiler.generation.DescribeEnums

/**
 * A class that defines the available types of ConditionType and their corresponding operator, operator values, and value
 */
sealed class TypeAndOperator {
    /** The type of the condition */
    abstract val type : DescribeEnums.Symptoms.Condition.Type
    /** The name of the operator (As a user supplied string) */
    abstract val operatorName : String
    /** The value of the operator (As a user supplied string) */
    abstract val operatorValue : String
    /** The type of the value used in conjunction with the operator */
    abstract val valueType : DescribeEnums.Symptoms.Condition.ValueType

    /**
     * The condition type is always `Metric` with a numeric value, whichever operator constant is
     * passed in.
     */
    class NumericMetricOrProperty(operator: DescribeEnums.Symptoms.Condition.Operator.NumericMetricOrProperty) : TypeAndOperator() {
        override val type = DescribeEnums.Symptoms.Condition.Type.Metric
        override val operatorName = operator.name
        override val operatorValue = operator.toString()
        override val valueType = DescribeEnums.Symptoms.Condition.ValueType.Numeric
    }

    /**
     * The only variant pairing the `Property` condition type with a string value.
     */
    class StringProperty(operator: DescribeEnums.Symptoms.Condition.Operator.StringProperty) : TypeAndOperator() {
        override val type = DescribeEnums.Symptoms.Condition.Type.Property
        override val operatorName = operator.name
        override val operatorValue = operator.toString()
        override val valueType = DescribeEnums.Symptoms.Condition.ValueType.String
    }

    /**
     * Same operator handling as `StringProperty`, but the condition type is `Metric`.
     */
    class StringMetric(operator: DescribeEnums.Symptoms.Condition.Operator.StringMetric) : TypeAndOperator() {
        override val type = DescribeEnums.Symptoms.Condition.Type.Metric
        override val operatorName = operator.name
        override val operatorValue = operator.toString()
        override val valueType = DescribeEnums.Symptoms.Condition.ValueType.String
    }

    /**
     * Shares its operator enum with `DynamicThresholdSuperMetric`. Only the condition type tells
     * the two apart.
     */
    class DynamicThreshold(operator: DescribeEnums.Symptoms.Condition.Operator.DynamicThresholdMetricOrSuperMetric) : TypeAndOperator() {
        override val type = DescribeEnums.Symptoms.Condition.Type.DynamicThresholdMetric
        override val operatorName = operator.name
        override val operatorValue = operator.toString()
        override val valueType = DescribeEnums.Symptoms.Condition.ValueType.Numeric
    }

    /**
     * Accepts the same operator constants as `DynamicThreshold` but reports
     * `DynamicThresholdSuperMetric` as its type.
     */
    class DynamicThresholdSuperMetric(operator: DescribeEnums.Symptoms.Condition.Operator.DynamicThresholdMetricOrSuperMetric) : TypeAndOperator() {
        override val type = DescribeEnums.Symptoms.Condition.Type.DynamicThresholdSuperMetric
        override val operatorName = operator.name
        override val operatorValue = operator.toString()
        override val valueType = DescribeEnums.Symptoms.Condition.ValueType.Numeric
    }

    /**
     * Has no constructor argument, so every instance carries the same operator, name and value.
     */
    class MetricEvent() : TypeAndOperator() {
        override val type = DescribeEnums.Symptoms.Condition.Type.MetricEvent
        /**
         * This line must stay above the two overrides that read `operator`. Property initializers
         * run in declaration order, so moving it below them would make them read an uninitialized
         * field.
         */
        private val operator = DescribeEnums.Symptoms.Condition.Operator.MetricEvent.Exists
        override val operatorName = operator.name
        override val operatorValue = operator.toString()
        override val valueType = DescribeEnums.Symptoms.Condition.ValueType.String
    }

    /**
     * Has no constructor argument. Every instance uses `Contains` and compares against a string
     * value.
     */
    class MessageEvent() : TypeAndOperator() {
        override val type = DescribeEnums.Symptoms.Condition.Type.MessageEvent
        private val operator = DescribeEnums.Symptoms.Condition.Operator.MessageEvent.Contains
        override val operatorName = operator.name
        override val operatorValue = operator.toString()
        override val valueType = DescribeEnums.Symptoms.Condition.ValueType.String
    }

}

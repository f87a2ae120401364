package com.garterel.vrops.compiler.execution.configuration.alerting

import com.garterel.exuno.defref.IExUnoMetricDefRef

/**
 * A symptom condition
 */
sealed class Condition {
    /**
     * Every subtype supplies this; the event and error conditions always use a message-event type
     * and operator rather than a metric one.
     */
    abstract val typeAndOperator: TypeAndOperator

    /**
     * Represents a condition that is based on a metric
     */
    data class MetricCondition(
            val metricType: String,
            override val typeAndOperator: TypeAndOperator,
            val value: String
    ) : Condition() {
        /**
         * Convenience form that keeps only the metric reference's type string, so two references
         * with the same type give equal conditions.
         */
        constructor(metricReference: IExUnoMetricDefRef, typeAndOperator: TypeAndOperator, value: String) : this(metricReference.type, typeAndOperator, value)
    }

    /**
     * Represents a condition that is based on an event.
     */
    class EventCondition(
            val eventMessage: String
    ) : Condition() {
        override val typeAndOperator: TypeAndOperator = TypeAndOperator.MessageEvent()
        /**
         * Event and error conditions differ only in this fixed type and subtype pair; changing
         * them changes what the condition matches.
         */
        val eventType: String = "11"
        val eventSubType: String = "5"
    }


    /**
     * Represents a condition that is based on an error
     */
    class ErrorCondition(
            val errorTypeLabel: String
    ) : Condition() {
        override val typeAndOperator: TypeAndOperator = TypeAndOperator.MessageEvent()
        val eventType: String = "5"
        val eventSubType: String = "13"
    }
}

package com.garterel.vrops.compiler.execution.configuration.alerting

import com.garterel.exuno.definition.IEventDefinition
import com.garterel.exuno.result.ExUnoEvent
import com.garterel.exuno.result.IResourceEvent
import com.garterel.vrops.compiler.execution.conversion.EventsCreator
import com.garterel.vrops.compiler.generation.DescribeEnums.AlertDefinition.AlertSubType
import com.garterel.vrops.compiler.generation.DescribeEnums.AlertDefinition.AlertType
import com.garterel.vrops.compiler.generation.DescribeEnums.AlertDefinition.State.Impact.Key

/**
 * Configuration of an event, initialised from its [IEventDefinition]
 */
class EventConfiguration(val definition: IEventDefinition) {

    /**
     * The message that will be shown to the user if an alert based on this event is fired.
     */
    var recommendation: String? = definition.recommendation

    /**
     * Severity of the event
     */
    var severity: IResourceEvent.Severity? = definition.severity

    /**
     * The type of the event used to uniquely identify the event
     */
    var type: String = definition.type

    /**
     * Simple name/label of the event
     */
    var typeLabel: String = definition.typeLabel

    /**
     * If this is false this will not be included in the management pack
     */
    var includeInManagementPack = true

    /**
     * If a symptom that is based on this event is created this is the portion of the message that will
     * be used to detect the symptom.
     *
     * E.g, if this is "Bar" then the message "Foo Bar Baz" will match
     */
    var matchableSubstringOfMessage: String? = EventsCreator.defaultExternalEventMessagePrefix(definition.typeLabel)


    /**
     * The type of the alert
     *
     * If you wish to create an alert for this event you must set [alertType], [alertSubType], [alertImpact] to non-null
     * */
    var alertType: AlertType? = null

    /**
     * The subtype of the alert
     *
     * If you wish to create an alert for this event you must set [alertType], [alertSubType], [alertImpact] to non-null
     */
    var alertSubType: AlertSubType? = AlertSubType.Availability
    /**
     * The impact of the alert
     * If you wish to create an alert for this event you must set [alertType], [alertSubType], [alertImpact] to non-null
     */
    var alertImpact: Key? = Key.Health

    /**
     * Determines whether or not a symptom can be created based on this event
     */
    fun canCreateSymptom(): Boolean = matchableSubstringOfMessage != null

    /**
     * Determines whether or not alerts can be created based on the values set in this configuration
     */
    fun canCreateAlert(): Boolean {
        // Only a null check: alertSubType and alertImpact start non-null, so setting alertType
        // alone is enough to allow an alert.
        return alertType != null && alertSubType != null && alertImpact != null
    }

    /**
     * Applies the configuration found within this class to the [event] and transforms it to another ExUnoEvent
     */
    fun applyConfiguration(event: IResourceEvent): ExUnoEvent? {
        // Excluded events are dropped entirely; callers must handle the null result.
        if (!includeInManagementPack) {
            return null
        }
        // Type, label, severity and recommendation come from this configuration, while the message
        // and timestamp are kept from the incoming event.
        return ExUnoEvent(
                type,
                typeLabel,
                severity,
                event.message,
                recommendation,
                event.timestamp
        )
    }
}

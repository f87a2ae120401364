/*
 * Converts each event of a result resource, in order, into a notification ExternalEvent. The
 * message is the type label with a colon, then the event message, then an optional recommendation
 * line. The criticality comes from comparing the event's numeric severity with the numeric values
 * of the four IResourceEvent severity levels held in fields.
 */
package com.garterel.vrops.compiler.execution.conversion

import com.garterel.exuno.result.IResource
import com.garterel.exuno.result.IResourceEvent
import com.integrien.alive.common.adapter3.config.ResourceConfig
import com.integrien.alive.common.adapter3.events.EventConstants
import com.integrien.alive.common.adapter3.events.EventFactory
import com.integrien.alive.common.adapter3.events.ExternalEvent

class EventsCreator(
        val adapterInstanceResourceConfig: ResourceConfig
) : IEventsCreator {

    /**
     * mapExUnoCriticality checks these from info upward and takes the first bound the severity
     * does not exceed. The mapping is therefore only meaningful when these values rise in that
     * order.
     */
    private val infoThreshold = IResourceEvent.Severity.INFO.toInt()
    private val warningThreshold = IResourceEvent.Severity.WARNING.toInt()
    private val seriousThreshold = IResourceEvent.Severity.SERIOUS.toInt()
    private val criticalThreshold = IResourceEvent.Severity.CRITICAL.toInt()

    override fun convert(iResource: IResource): List<ExternalEvent> {
        return iResource.events.map { exUnoEvent -> createExternalEventFromIResourceEvent(exUnoEvent) }
    }

    private fun createExternalEventFromIResourceEvent(exUnoEvent: IResourceEvent): ExternalEvent {
        // For example, label "Disk" and message "full" give "Disk: full".
        var message = "${defaultExternalEventMessagePrefix(exUnoEvent.typeLabel)} ${exUnoEvent.message}"

        if (exUnoEvent.recommendation != null) {
            // A recommendation that is empty or exactly "No Recommendation" adds nothing.
            // Otherwise, "Check cabling" appends "\nRecommendation: Check cabling".
            if (exUnoEvent.recommendation.isNotEmpty() && exUnoEvent.recommendation != "No Recommendation") {
                message += "\nRecommendation: ${exUnoEvent.recommendation}"
            }
        }

        // Uses the event's own timestamp, unlike ErrorCreator, which uses the current time.
        val externalEvent =
            EventFactory.createNotificationEvent(exUnoEvent.timestamp.time, message, false)
        // Assigned after creation, so it replaces any criticality the factory set.
        externalEvent.criticality = mapExUnoCriticality(exUnoEvent.severity.toInt())

        return externalEvent
    }

    private fun mapExUnoCriticality(severity: Int): EventConstants.AlertCriticalityEnum {
        // For example, a severity equal to WARNING's value maps to warning, and one above
        // CRITICAL's value falls through to NONE.
        return when {
            severity <= infoThreshold -> EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_INFO
            severity <= warningThreshold -> EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_WARNING
            severity <= seriousThreshold -> EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_IMMEDIATE
            severity <= criticalThreshold -> EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_CRITICAL
            else -> EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_NONE
        }
    }

    companion object {

        /**
         * Internal, so code elsewhere in the module can build the same "label:" prefix.
         */
        internal fun defaultExternalEventMessagePrefix(eventTypeLabel: String): String {
            return "$eventTypeLabel:"
        }
    }
}

/*
 * Turns the errors of a collection result into system degradation events on the adapter instance's
 * resource. The resource is taken from the collection by the adapter instance key, or created if
 * absent. It gets one event per error, each stamped with the current time, and is then added back
 * to the collection.
 */
package com.garterel.vrops.compiler.execution.conversion

import com.garterel.exuno.common.ExUnoErrorSeverity
import com.garterel.exuno.result.ICollectionResult
import com.integrien.alive.common.adapter3.config.ResourceConfig
import com.integrien.alive.common.adapter3.events.EventConstants
import com.integrien.alive.common.adapter3.events.EventFactory
import com.vmware.tvs.vrealize.adapter.core.data.Resource
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection

class ErrorCreator(val adapterInstanceResourceConfig: ResourceConfig) : IErrorCreator {

    /**
     * Mutates [resourceCollection] by adding error events to the appropriate [Resource] using the errors from [iCollectionResult].
     */
    override fun createErrors(resourceCollection: ResourceCollection, iCollectionResult: ICollectionResult) {
        // Currently all errors will be added to the adapter instance
        val adapterInstance = resourceCollection[adapterInstanceResourceConfig.resourceKey] ?:
            Resource(adapterInstanceResourceConfig.resourceKey)

        // Each message reads "typeLabel: message"; the final false argument is passed to the
        // factory unchanged.
        val events = iCollectionResult.errors.map { iCollectionSessionError ->
            EventFactory.createSystemDegradationEvent(
                System.currentTimeMillis(),
                "${iCollectionSessionError.typeLabel}: ${iCollectionSessionError.message}",
                when (iCollectionSessionError.severity) {
                    // The mapping sits one step lower than the names suggest: STANDARD becomes
                    // info and CRITICAL becomes warning.
                    ExUnoErrorSeverity.STANDARD -> EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_INFO
                    // Any severity other than STANDARD or CRITICAL reaches the else branch and
                    // becomes critical.
                    ExUnoErrorSeverity.CRITICAL -> EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_WARNING
                    else -> EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_CRITICAL
                },
                false)
        }

        adapterInstance.addAllEvents(events)
        // Adding is required when the resource was newly created above. With no errors, the
        // adapter resource is still added, carrying no new events.
        resourceCollection.add(adapterInstance)
    }

}

/*
 * Offers a type check for time-series metrics and a rewrite of a resource's events. The rewrite
 * builds a new ExUnoResource from the receiver and removes the receiver's events from it. It then
 * adds rebuilt events whose type, type label and message are prefixed with the resource type, the
 * configured resource label and the resource name.
 */
package com.garterel.vrops.compiler

import com.garterel.exuno.extensions.timeseries.ExUnoTimeSeriesMetric
import com.garterel.exuno.result.ExUnoEvent
import com.garterel.exuno.result.ExUnoResource
import com.garterel.exuno.result.IMetric
import com.garterel.exuno.result.IResource
import com.garterel.exuno.result.IResourceEvent
import com.garterel.vrops.compiler.execution.configuration.resources.ResourceConfiguration

fun IMetric.isExUnoTimeSeriesMetric() = this is ExUnoTimeSeriesMetric<*>

fun IResource.replaceEventsWithPrefixedEvents(configuration: ResourceConfiguration): IResource {

    val newResource = ExUnoResource(this)
    val events = this.events

    events.forEach {
        newResource.removeEvents(it)
    }

    // Example: a resource of type host with an event of type cpu gives the type host_cpu, while
    // severity, recommendation and timestamp pass through unchanged.
    val prefixedEvents = events.map {
        //Event type
        val type = "${this.type}_${it.type}"

        //Event type label
        val typeLabel = "${configuration.resourceLabel} ${it.typeLabel}"

        //Event severity
        val severity = it.severity

        //Event message
        val message = "${this.name}: ${it.message}"

        //Event recommendation
        val recommendation = it.recommendation

        //Event timestamp
        val timestamp = it.timestamp

        //Event creation
        ExUnoEvent(type, typeLabel, severity, message, recommendation, timestamp)
    }

    newResource.addEvents(prefixedEvents)
    return newResource
}

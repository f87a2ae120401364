/*
 * Contract for turning one result resource's events into ExternalEvent objects.
 */
package com.garterel.vrops.compiler.execution.conversion

import com.garterel.exuno.result.IResource
import com.integrien.alive.common.adapter3.events.ExternalEvent

interface IEventsCreator {

    fun convert(iResource: IResource): List<ExternalEvent>
}

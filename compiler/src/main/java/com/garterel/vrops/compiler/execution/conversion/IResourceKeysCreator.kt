/*
 * Contract for deriving the ResourceKey of one result resource, with the adapter instance config
 * as context.
 */
package com.garterel.vrops.compiler.execution.conversion

import com.garterel.exuno.result.IResource
import com.integrien.alive.common.adapter3.ResourceKey
import com.integrien.alive.common.adapter3.config.ResourceConfig

interface IResourceKeysCreator {

    fun createKey(adapterInstanceResourceConfig: ResourceConfig, iResource: IResource): ResourceKey
}

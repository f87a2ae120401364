package com.garterel.vrops.compiler.execution.conversion

import com.garterel.exuno.result.IResource
import com.garterel.vrops.compiler.execution.configuration.resources.ResourceConfiguration
import com.integrien.alive.common.adapter3.ResourceKey
import com.integrien.alive.common.adapter3.config.ResourceConfig
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig

/**
 * Creates the [ResourceKey] for an [IResource] from its keys and the configuration of its resource type.
 */
class ResourceKeysCreator(private val resourceTypeToConfiguration : Map<String, ResourceConfiguration>, private val adapterKind : String) : IResourceKeysCreator
{
    companion object {
        const val ADAPTER_INSTANCE_IDENTIFIER = "adapter_instance_id"
    }

    override fun createKey(adapterInstanceResourceConfig: ResourceConfig, iResource: IResource): ResourceKey {
        // Missing configuration for a type uses the type name itself as the resource kind.
        val resourceKind = resourceTypeToConfiguration[iResource.type]?.resourceKey ?: iResource.type // falls back to the resource's own type
        val addAdapterInstanceKey = resourceTypeToConfiguration[iResource.type]?.includeAdapterInstanceIdAsIdentifier ?: true // included unless configured otherwise

        // Every resource key becomes an identifier that takes part in uniqueness, in the order the
        // resource lists them.
        val resourceIdentifierList = iResource.keys.map {
            ResourceIdentifierConfig(it.type, it.stringValue, true)
        }.toMutableList()

        // Ties the key to the adapter instance that collected the resource
        if (addAdapterInstanceKey)
        {
            // Fails with a NullPointerException when the adapter instance has no resource id, and
            // throws if the id is not a whole number. Parsing and re-printing normalizes the
            // value, so "007" becomes "7".
            resourceIdentifierList += ResourceIdentifierConfig(ADAPTER_INSTANCE_IDENTIFIER, adapterInstanceResourceConfig.resourceId!!.toInt().toString(),true)
        }

        return ResourceKey(iResource.name, resourceKind, adapterKind, resourceIdentifierList)
    }
}

/*
 * Contract for adding relationships from a collection result into a resource collection, given a
 * map from unique id strings to resource keys.
 */
package com.garterel.vrops.compiler.execution.conversion

import com.garterel.exuno.result.ICollectionResult
import com.integrien.alive.common.adapter3.ResourceKey
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection

interface IRelationshipsCreator {

    fun createRelationships(
        resourceCollection: ResourceCollection,
        iCollectionResult: ICollectionResult,
        uniqueIdToResourceKey: Map<String, ResourceKey>
    )
}

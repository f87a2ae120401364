/*
 * Links resources in a collection as parent and child, following the relationships in a collection
 * result. Each relationship's two unique ids are mapped to resource keys, and those keys to
 * resources in the collection. If any lookup fails, that relationship is skipped. The role of
 * resource one decides which side becomes the parent, and the other is added as its child.
 */
package com.garterel.vrops.compiler.execution.conversion

import com.garterel.exuno.result.ICollectionResult
import com.garterel.exuno.result.IRelationship
import com.integrien.alive.common.adapter3.ResourceKey
import com.vmware.tvs.vrealize.adapter.core.data.Resource
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection

internal object RelationshipsCreator : IRelationshipsCreator {

    override fun createRelationships(resourceCollection: ResourceCollection,
                                     iCollectionResult: ICollectionResult,
                                     uniqueIdToResourceKey: Map<String, ResourceKey>) {

        iCollectionResult.relationships.forEach { iRelationship ->
            // We cannot add a relationship if the Resources do not exist.
            val resourceKey1 = uniqueIdToResourceKey[iRelationship.resourceOneId] ?: return@forEach
            val resourceKey2 = uniqueIdToResourceKey[iRelationship.resourceTwoId] ?: return@forEach

            // We cannot add a relationship if the Resources do not exist in the adapter.
            val resource1 = resourceCollection[resourceKey1] ?: return@forEach
            val resource2 = resourceCollection[resourceKey2] ?: return@forEach

            addRelationship(iRelationship, resource1, resource2)
        }
    }

    private fun addRelationship(relationship: IRelationship, resourceOne: Resource, resourceTwo: Resource) {
        // Any role other than CHILD or PARENT adds nothing. For example, if resource one is
        // PARENT, resource two becomes its child.
        val (child, parent) = when(relationship.resourceOneRole) {
            IRelationship.Role.CHILD -> {
                Pair(resourceOne, resourceTwo)
            }
            IRelationship.Role.PARENT -> {
                Pair(resourceTwo, resourceOne)
            }
            else -> return
        }

        // A relationship from a resource to itself is dropped, so no resource is added as its own
        // child.
        if (parent == child) return
        parent.addChild(child)
    }
}

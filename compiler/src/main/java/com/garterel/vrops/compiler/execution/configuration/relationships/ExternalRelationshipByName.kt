/*
 * Describes a relationship to an external resource found by resource name, so the key type is
 * fixed to RESOURCE_NAME. It holds the relationship info, the direction, a function that turns one
 * value into candidate names, and the one-to-one or one-to-many method. By default the function
 * wraps the value itself in a one-item list.
 */
package com.garterel.vrops.compiler.execution.configuration.relationships

import com.vmware.tvs.vrealize.adapter.core.extensions.relationships.RelationshipInfo
import com.vmware.tvs.vrealize.adapter.core.extensions.relationships.RelationshipInfo.KEY_TYPE
import java.util.Objects

data class ExternalRelationshipByName(override val externalRelationshipInfo: RelationshipInfo,
                                 override val externalRelationshipType: ExternalRelationshipType,
                                 override val valueManipulationFunction: (String) -> List<String> = { listOf(it) },
                                 override val externalRelationshipMethod: ExternalRelationshipMethod = ExternalRelationshipMethod.ONE_TO_ONE
) : ExternalRelationship() {

    override val keyType: KEY_TYPE = KEY_TYPE.RESOURCE_NAME

    // Only the same instance counts as equal. Another ExternalRelationshipByName whose
    // relationship info has an equal hash code raises IllegalStateException, and anything else
    // gives false.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if(other is ExternalRelationshipByName){
            if(externalRelationshipInfo.hashCode() == other.externalRelationshipInfo.hashCode()){
                throw IllegalStateException("Duplicate ExternalRelationshipByName instances were encountered to external kind with RelationshipInfo: $externalRelationshipInfo")
            }
        }
        return false
    }

    // Hashes only the relationship info's string form and key, so the type, function and method
    // have no effect on the hash.
    override fun hashCode(): Int {
        return Objects.hash(externalRelationshipInfo.toString(), externalRelationshipInfo.key)
    }
}

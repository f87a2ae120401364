/*
 * Declares what each external relationship definition exposes: direction, relationship info, a
 * value-to-names function, the lookup key type and whether one or many resources match.
 */
package com.garterel.vrops.compiler.execution.configuration.relationships

import com.vmware.tvs.vrealize.adapter.core.extensions.relationships.RelationshipInfo
import com.vmware.tvs.vrealize.adapter.core.extensions.relationships.RelationshipInfo.KEY_TYPE

interface IExternalRelationship {

    val externalRelationshipType: ExternalRelationshipType
    val externalRelationshipInfo: RelationshipInfo
    val valueManipulationFunction: (String) -> List<String>
    val keyType: KEY_TYPE
    val externalRelationshipMethod:  ExternalRelationshipMethod


}

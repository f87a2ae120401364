/*
 * Models a relationship between a local resource kind and an external one, and registers it in an
 * ExternalRelationshipCollection. The companion builds a local RelationshipInfo from the
 * subclass's key, applies its value manipulation function, then sets the direction and
 * multiplicity. An optional tag resource parent names this relationship's external info as its
 * children.
 */
package com.garterel.vrops.compiler.execution.configuration.relationships

import com.garterel.vrops.compiler.definition.resources.TagResourceDefinition
import com.garterel.vrops.compiler.execution.ManagementPackConstants
import com.vmware.tvs.vrealize.adapter.core.extensions.relationships.ExternalRelationshipCollection
import com.vmware.tvs.vrealize.adapter.core.extensions.relationships.RelationshipInfo

sealed class ExternalRelationship : IExternalRelationship{
    /**
     * Null until withTagResourceParentOfExternalKind runs, which returns this for chaining; a
     * later call replaces the earlier tag resource.
     */
    var tagResourceParentOfExternalKind : TagResourceDefinition? = null
        private set

    fun withTagResourceParentOfExternalKind(resourceName: String, resourceKind: String, resourceKindLabel: String) : ExternalRelationship{
        tagResourceParentOfExternalKind = TagResourceDefinition(resourceName, resourceKind, resourceKindLabel).withExternalChildren(this.externalRelationshipInfo)
        return this
    }

    companion object {
        /**
         * Adds the relationship to an ExternalRelationshipCollection.
         */
        fun addToExternalRelationshipCollection(
            externalRelationship: ExternalRelationship,
            resourceKind: String,
            externalRelationshipCollection: ExternalRelationshipCollection
        ): ExternalRelationshipCollection.PartialRelationshipDefinition {

            // For ExternalRelationshipByMetric, metricKeyString is lateinit, so
            // updateLateInitFields must have run with a non-null configuration first or reading it
            // throws; the when needs no else because the class is sealed.
            val definition = externalRelationshipCollection.withLocal(
                RelationshipInfo(
                    ManagementPackConstants.adapterKindString(),
                    resourceKind,
                    when (externalRelationship) {
                        is ExternalRelationshipByMetric -> externalRelationship.metricKeyString
                        is ExternalRelationshipByName -> ""
                    },
                    externalRelationship.keyType
                )
            )

            //Apply the value manipulation function, then set the relationship direction
            with(definition.apply(externalRelationship.valueManipulationFunction)) {
                // The type decides the direction, and the method decides whether one value may
                // link to multiple resources.
                if (externalRelationship.externalRelationshipType.resourceIsChildOfExternal) {
                    this.childOfExternal(externalRelationship.externalRelationshipInfo, externalRelationship.externalRelationshipMethod.relationshipToMultipleResources)
                } else {
                    this.parentOfExternal(externalRelationship.externalRelationshipInfo, externalRelationship.externalRelationshipMethod.relationshipToMultipleResources)
                }

                return this
            }
        }
    }
}

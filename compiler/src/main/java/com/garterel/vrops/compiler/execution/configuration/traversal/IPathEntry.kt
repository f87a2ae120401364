/*
 * Provides lookup helpers for path entries, which pair an adapter kind and a resource kind with a
 * traversal direction. Each helper searches configuration that the caller passes in, either a map
 * of data provider configurations or a set of tag or custom resource configurations.
 * `findExternalRelationshipEntries` groups resource definition references by direction, while the
 * other three helpers return one matching configuration. Every helper that returns a single
 * configuration throws IllegalArgumentException when nothing suitable is found, rather than
 * returning null.
 */
package com.garterel.vrops.compiler.execution.configuration.traversal

import com.garterel.exuno.defref.IExUnoResourceDefRef
import com.garterel.vrops.compiler.execution.configuration.DataProviderConfiguration
import com.garterel.vrops.compiler.execution.configuration.relationships.ExternalRelationship
import com.garterel.vrops.compiler.execution.configuration.resources.CustomResourceConfiguration
import com.garterel.vrops.compiler.execution.configuration.resources.ResourceConfiguration
import com.garterel.vrops.compiler.execution.configuration.resources.TagResourceConfiguration
import com.garterel.vrops.compiler.generation.DescribeEnums.Traversal.PathDirection

/**
 * Represents a path in the system.
 *
 * The adapterKind represents the adapter associated to the resourceKind where resourceKind is the type of
 * resource, and direction represents whether the path is traversing parent or child relationships.
 *
 * Ex:
 *      ValueParent -> resourceKind = "Value", adapterKind = "EPOpsLabel", direction = PathDirection.Parent
 */
interface IPathEntry {
    val adapterKind: String
    val resourceKind: String
    val direction: PathDirection

    companion object {
        /**
         * Pairs every external relationship in every resource configuration of every data provider
         * with the definition reference of the resource that declares it. It keeps only pairs
         * whose target lists `resourceKind` and whose adapter kind matches `adapterKind`, ignoring
         * case. It then groups the surviving references by direction.
         */
        @Suppress("DEPRECATION")
        internal fun findExternalRelationshipEntries(adapterKind: String,
                                                     resourceKind: String,
                                                     dataProviderConfigurations: Map<String, DataProviderConfiguration>): Map<PathDirection, List<IExUnoResourceDefRef>> {
            return dataProviderConfigurations
                    .values
                    .flatMap { dpc -> dpc.resourceTypeToConfiguration
                            .values
                            .flatMap { rC -> rC.externalRelationships
                                    .map { eR -> Pair(rC.resourceDefinitionReference, eR ) } } }
                    .filter { (_, externalRelationship) -> externalRelationship.externalRelationshipInfo.resourceKinds.contains(resourceKind) && externalRelationship.externalRelationshipInfo.adapterKind.equals(adapterKind, true) }
                    .groupBy({ (_, externalRelationship) ->
                        when(externalRelationship.externalRelationshipType.resourceIsChildOfExternal) {
                            true -> PathDirection.Child
                            false -> PathDirection.Parent
                        }
                    }, { (resourceDefRef , _) ->
                        resourceDefRef
                    })
        }

        internal fun findResourceConfiguration(resourceDefinitionReference: IExUnoResourceDefRef,
                                               dataProviderConfigurations: Map<String, DataProviderConfiguration>): ResourceConfiguration {
            // This is a two-step lookup. The first step selects the data provider by the data
            // collector type of the reference, and the second step selects the resource by the
            // type of the reference. A miss at either step throws.
            val dataProviderConfiguration = dataProviderConfigurations[resourceDefinitionReference.dataCollector.type]
                    ?: throw IllegalArgumentException("The provided resource definition, for type ${resourceDefinitionReference.type}, reference was not present in the provided map")

            val resourceConfiguration = dataProviderConfiguration.resourceTypeToConfiguration[resourceDefinitionReference.type]
                    ?: throw IllegalArgumentException("The provided resource definition, for type ${resourceDefinitionReference.type}, reference was not present in the resource configuration map of the DataProviderConfiguration for type ${dataProviderConfiguration.dataCollectorDefRef}")

            // A configuration that is present but marked as excluded from the management pack is
            // rejected here. It is never returned.
            return when (resourceConfiguration.includeInManagementPack)
            {
                true ->  resourceConfiguration
                false ->   throw IllegalArgumentException("The resource configuration for the provided type, ${resourceDefinitionReference.type}, states that the resource is excluded from the management pack")
            }
        }

        fun findTagResource(resourceKind: String,
                            tagResourceConfigurations: Set<TagResourceConfiguration>): TagResourceConfiguration
        {
            // Returns the first configuration whose resource kind equals the argument, ignoring
            // case. If several differ only in case, set iteration order decides which one is
            // returned.
            return tagResourceConfigurations.firstOrNull {
                it.resourceKind.equals(resourceKind, true)
            } ?: throw IllegalArgumentException("A TagResourceConfiguration was not found where the resourceKind field is [$resourceKind]")
        }

        fun findCustomResource(resourceKind: String,
                               customResourceConfigurations: Set<CustomResourceConfiguration>): CustomResourceConfiguration
        {
            // Same case-insensitive first-match rule as `findTagResource`, applied to custom
            // resource configurations.
            return customResourceConfigurations.firstOrNull {
                it.resourceKind.equals(resourceKind, true)
            } ?: throw IllegalArgumentException("A CustomResourceConfiguration was not found where the resourceKind field is [$resourceKind]")
        }
    }
}

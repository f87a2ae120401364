package com.garterel.vrops.compiler.execution.configuration.traversal

import com.garterel.exuno.defref.IExUnoResourceDefRef
import com.garterel.vrops.compiler.execution.configuration.DataProviderConfiguration
import com.garterel.vrops.compiler.execution.configuration.resources.ResourceConfiguration
import com.garterel.vrops.compiler.generation.DescribeEnums.Traversal.UsedFor

/**
 * Models all of the information necessary to create a valid Traversal Spec in vROPS
 *
 * @param traversalName The traversal's core name (i.e. "Infrastructure to Network")
 * @param rootKind The initial (i.e. leftmost) resource kind which will be the root kind of the traversal (i.e. "Folder")
 * @param iconName The icon name to display with the traversal (i.e. "data")
 * @param usedFor The usedFor parameter of this traversal within vROPS, either PROPERTY or RULE
 * @param description The provided description which briefly communicates the purpose of the traversal
 * @param pathConfigurations The paths which when traversed achieve the overall goal of the traversal (i.e. "Where does X physical security feed to")
 */
class TraversalSpecConfiguration(
    val traversalName: String,
    val rootKind: String,
    val iconName: String,
    val usedFor: UsedFor,
    val description: String,
    val pathConfigurations: List<PathConfiguration>
) {

    /**
     * Every failure path throws IllegalArgumentException, so callers get either a key or an
     * exception and never a null.
     */
    companion object {

        /**
         * Safely convert from an [IExUnoResourceDefRef] to a non-null [String]
         *
         * @param resourceDefinitionReference A reference to a resource defined as a part of Chaperone
         * @param dataProviderConfigurations All of the dataProviders present in the Chaperone instance
         * @return The non-null, non-empty String value of the definition from vROPS
         * @throws IllegalArgumentException If the resource definition reference is found to be non-managed
         * (within vROPS) and therefor doesn't have a traversal spec resource key
         */
        internal fun resourceKeyFromDefinitionReference(resourceDefinitionReference: IExUnoResourceDefRef, dataProviderConfigurations: Map<String, DataProviderConfiguration>) : String {
            // The map is keyed by the data collector's type, not by the resource's own type; a
            // reference whose collector is absent from this map fails immediately.
            val dataProviderConfiguration = dataProviderConfigurations[resourceDefinitionReference.getDataCollector().getType()]
                    ?: throw IllegalArgumentException("The provided resource definition, for type ${resourceDefinitionReference.getType()}," +
                            " reference was not present in the provided map")

            // The second lookup uses the resource's type within that provider, so the same
            // resource type name under a different data collector resolves independently.
            val resourceConfiguration = dataProviderConfiguration.resourceTypeToConfiguration[resourceDefinitionReference.getType()]
                    ?: throw IllegalArgumentException("The provided resource definition, for type ${resourceDefinitionReference.getType()}," +
                            " reference was not present in the resource configuration map of the DataProviderConfiguration for type ${dataProviderConfiguration.dataCollectorDefRef}")

            // Excluded resources have no traversal spec resource key, so a path through one is
            // rejected here instead of emitting a key vROPS cannot match.
            if (!resourceConfiguration.includeInManagementPack) {
                throw IllegalArgumentException("The resource configuration for the provided type, ${resourceDefinitionReference.getType()}," +
                        " states that the resource is excluded from the management pack")
            }

            // Only reached after both lookups resolved and the resource is included in the
            // management pack, so the key belongs to a resource that vROPS will actually manage.
            return resourceConfiguration.resourceKey
        }
    }
}

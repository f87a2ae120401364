package com.garterel.vrops.compiler.execution.configuration.traversal

import com.garterel.exuno.defref.IExUnoResourceDefRef
import com.garterel.vrops.compiler.definition.resources.TagResourceDefinition
import com.garterel.vrops.compiler.execution.configuration.resources.CustomResourceConfiguration
import com.garterel.vrops.compiler.execution.configuration.resources.ResourceConfiguration
import com.garterel.vrops.compiler.execution.configuration.resources.TagResourceConfiguration
import com.garterel.vrops.compiler.generation.DescribeEnums.Traversal.PathDirection

/**
 * A representation of a single entry in a [PathConfiguration]
 */
sealed class PathEntryConfiguration : IPathEntry {

    /**
     * A path entry for a resource existing in a data provider not-owned by the TSD
     *
     * @param adapterKind The adapter kind that can supply the [resourceKind] (i.e. "vROPSAdapter")
     * @param resourceKind The resource kind that is included in the path (i.e "VirtualMachine")
     * @param direction The direction traversed to from the previous path entry to this path entry
     * @param externalRelationships A description of the relationships that exist from this resource to external resources.
     *
     */
    data class ExternalResource(
            override val adapterKind: String,
            override val resourceKind: String,
            override val direction: PathDirection,
            val externalRelationships: Map<PathDirection, List<IExUnoResourceDefRef>>
    ) : PathEntryConfiguration(), IPathEntry

    /**
     * A path entry for a resource which was defined in a data provider which is owned by the TSD.
     *
     * This path entry resolve down to the resource being of the type defined by [ResourceConfiguration.resourceKey]
     * no matter the configuration of the [CustomResourceConfiguration] which defines sub-typing.
     *
     * @param adapterKind The adapter kind that can supply the [resourceKind] (i.e. "vROPSAdapter")
     * @param direction The direction traversed to from the previous path entry to this path entry
     * @param resourceConfiguration A representation of the resource in the data inventory
     * ([ExternalResource] would represent a managed resource hosted in a non-owned data inventory)
     * @param interDataProviderChildren The resource kinds which this resource configuration declares as children resources
     * in inter data provider relationships
     * @param interDataProviderParents The resource kinds which this resource configuration declares as parent resources
     * in inter data provider relationships
     * @see LocalResourceFromTag
     */
    data class LocalResource(
            override val adapterKind: String,
            override val direction: PathDirection,
            val resourceConfiguration: ResourceConfiguration,
            val interDataProviderChildren: Set<String>,
            val interDataProviderParents: Set<String>
    ) : PathEntryConfiguration(), IPathEntry {

        /**
         * The specific resource kind property which is shared on the interface. [LocalResource] does
         * not have sub-types, so this corresponds to the [ResourceConfiguration.resourceKey]
         */
        override val resourceKind: String = resourceConfiguration.resourceKey
    }

    /**
     * A path entry for a resource which was defined in a data provider which is owned by the TSD.
     *
     * This path entry resolves to the resource kind given by the [tagResourceConfiguration]'s [TagResourceConfiguration.resourceKind]
     *
     * @param adapterKind The adapter kind that can supply the [resourceKind] (i.e. "vROPSAdapter")
     * @param direction The direction traversed to from the previous path entry to this path entry
     * @param tagResourceConfiguration A representation of the resource's custom sub-type in the data inventory
     */
    data class LocalResourceFromTag(
            override val adapterKind: String,
            override val direction: PathDirection,
            val tagResourceConfiguration: TagResourceConfiguration
    ) : PathEntryConfiguration(), IPathEntry {

        /**
         * A helper constructor which takes the definition and builds it for the caller.
         */
        constructor(adapterKind: String,
                    direction: PathDirection,
                    tagResourceDefinition: TagResourceDefinition)
                : this (adapterKind, direction, tagResourceDefinition.build())

        /**
         * The specific resource kind property which is shared on the interface. [LocalResourceFromTag] can
         * properly divide by sub-types and therefore the resource kind corresponds to the [TagResourceConfiguration.resourceKind]
         */
        override val resourceKind: String = tagResourceConfiguration.resourceKind
    }

    /**
     * A path entry for a resource which was defined in a data provider which is owned by the TSD.
     *
     * This path entry resolves to the resource kind given by the [customResourceConfiguration]'s [CustomResourceConfiguration.resourceKind]
     *
     * @param adapterKind The adapter kind that can supply the [resourceKind] (i.e. "vROPSAdapter")
     * @param direction The direction traversed to from the previous path entry to this path entry
     * @param customResourceConfiguration A representation of the resource's custom sub-type in the data inventory
     */
    data class LocalCustomResource(
            override val adapterKind: String,
            override val direction: PathDirection,
            val customResourceConfiguration: CustomResourceConfiguration
    ) : PathEntryConfiguration(), IPathEntry {

        /**
         * The specific resource kind property which is shared on the interface. [LocalCustomResource] can
         * properly divide by sub-types and therefore the resource kind corresponds to the [customResourceConfiguration]'s [CustomResourceConfiguration.resourceKind]
         */
        override val resourceKind: String = customResourceConfiguration.resourceKind
    }
}

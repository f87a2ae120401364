package com.garterel.vrops.compiler.execution.configuration.traversal

import com.garterel.exuno.defref.IExUnoResourceDefRef
import com.garterel.vrops.compiler.execution.configuration.resources.ResourceConfiguration
import com.garterel.vrops.compiler.generation.DescribeEnums.Traversal.PathDirection
import com.garterel.vrops.compiler.generation.DescribeEnums.Traversal.PathDirectionModifier

/**
 * Sealed class for PathEntryObjects. Enforces two different object types:
 *
 * `LocalResource` defines a resource within the Extension
 *
 * `ExternalResource` has the fields for referencing an exuno Resource outside the Extension
 *
 */
sealed class ExtensionPathEntryConfiguration: IPathEntry {

    /**
     * Abstract so that each subtype decides whether modifiers can be set; getString appends them
     * after the direction of every entry except the first.
     */
    abstract val directionModifiers: List<PathDirectionModifier>

    /**
     * Concrete resource object to be used to represent a resource in the same Extension.
     *
     * @property resourceConfiguration Reference to the ResourceConfiguration entry within the Extension.
     */
    data class LocalResource(
            override val adapterKind: String,
            override val direction: PathDirection,
            val resourceConfiguration: ResourceConfiguration
    ) : ExtensionPathEntryConfiguration(){
        // A local entry's resource kind always comes from its resource configuration's key, so the
        // two cannot drift apart.
        override val resourceKind: String = resourceConfiguration.resourceKey
        // Local entries never carry modifiers, so their rendered segment ends at the direction.
        override val directionModifiers: List<PathDirectionModifier> = emptyList()
    }

    /**
     * Concrete resource object to be used to represent a resource outside of the Extension's scope.
     *
     * @param externalRelationshipEntries is a collection of ExuNo ResourceDefRefs, keyed by path direction.
     */
    data class ExternalResource(
            override val adapterKind: String,
            override val resourceKind: String,
            override val direction: PathDirection,
            override val directionModifiers: List<PathDirectionModifier>,
            val externalRelationshipEntries: Map<PathDirection, List<IExUnoResourceDefRef>>
    ): ExtensionPathEntryConfiguration()
}

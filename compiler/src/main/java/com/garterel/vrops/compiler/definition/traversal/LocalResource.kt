package com.garterel.vrops.compiler.definition.traversal

import com.garterel.exuno.defref.IExUnoResourceDefRef
import com.garterel.vrops.compiler.generation.DescribeEnums.Traversal.PathDirection

/**
 * Used to create a part of a [Path] that travels N hops to retrieve resources of a [resourceDefinitionReference] kind.
 *
 * @param resourceDefinitionReference Used as a reference to [resourceDefinitionReference] hops in a [Path]
 *
 * @property resourceDefinitionReference Used as a reference to [resourceDefinitionReference] hops in a [Path]
 * @property direction The direction this path entry traverses the current [Path]
 *
 * @see LocalResourceFromTag For paths in which the adapter kind is the current adapter kind
 */
data class LocalResource(
    val resourceDefinitionReference: IExUnoResourceDefRef,
    override val direction: PathDirection
) : PathEntry() {
}

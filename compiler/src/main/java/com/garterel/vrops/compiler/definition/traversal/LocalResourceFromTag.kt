package com.garterel.vrops.compiler.definition.traversal

import com.garterel.vrops.compiler.generation.DescribeEnums.Traversal.PathDirection

/**
 * Used to create a part of a [Path] that travels N hops to retrieve resources of a [resourceKind] kind.
 *
 * @param resourceKind Used to find resources in the path
 *
 * @property resourceKind Used to find resources in the path
 * @property direction The direction for the path
 *
 * @see LocalResource For paths in which the adapter kind will be set by a reference to this adapters definition ID
 */
data class LocalResourceFromTag(
    val resourceKind: String,
    override val direction: PathDirection
) : PathEntry() {
}

package com.garterel.vrops.compiler.definition.traversal

import com.garterel.vrops.compiler.generation.DescribeEnums.Traversal.UsedFor

/**
 * Defines a traversal that starts on a local tag resource kind referenced by [tagResourceRootKind].
 *
 * @param traversalName Unique name used by the Traversal definition
 * @param tagResourceRootKind Tag Resource kind used as the start of the path component
 * @param usedFor What this Traversal will be used for
 * @param paths Paths that begin at this adapters resource and eventually end on a single resource endpoint
 *
 * @property traversalName Unique name used by the Traversal definition
 * @property tagResourceRootKind The resource kind of the root [TagResourceDefinition][com.garterel.vrops.compiler.definition.resources.TagResourceDefinition] this traversal must start mapping from
 * @property iconName URL of the icon the each of the [tagResourceRootKind] resources will use to identify that
 * they use this traversal
 * @property description The description the [tagResourceRootKind] resources will use to describe what they represent
 * when they use this traversal definition
 * @property usedFor Enum used for what this traversal will be used for
 * @property paths Paths that begin at this adapters resource and eventually end on a single resource endpoint
 *
 * @see [ResourceDefinition][com.garterel.vrops.compiler.definition.resources.ResourceDefinition] To start the traversal off a ResourceDefinition
 * @see [CustomResourceDefinition][com.garterel.vrops.compiler.definition.resources.CustomResourceDefinition] To start the traversal off a CustomResourceDefinition
 */
class TraversalFromTagResource(
    override val traversalName: String,
    val tagResourceRootKind: String,
    override val iconName: String,
    override val description: String,
    override val usedFor: UsedFor = UsedFor.AllPurposes,
    override vararg val paths: Path
) : TraversalSpecDefinition()

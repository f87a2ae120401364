package com.garterel.vrops.compiler.definition.traversal

import com.garterel.exuno.defref.IExUnoResourceDefRef
import com.garterel.vrops.compiler.generation.DescribeEnums.Traversal.UsedFor

/**
 * Defines a traversal that starts on a local resource kind referenced by [resourceReferenceRootKind].
 *
 * @param traversalName Unique name used by the Traversal definition
 * @param resourceReferenceRootKind Reference to a Resource Kind used as the start of the path component
 * @param usedFor What this Traversal will be used for
 * @param paths Paths that begin at this adapters resource and eventually end on a single resource endpoint
 *
 * @property traversalName Unique name used by the Traversal definition
 * @property resourceReferenceRootKind The reference to the [ResourceDefinition][com.garterel.vrops.compiler.definition.resources.ResourceDefinition] this traversal must start mapping from
 * @property iconName URL of the icon the each of the [resourceReferenceRootKind] resources will use to identify that
 * they use this traversal
 * @property description The description the [resourceReferenceRootKind] resources will use to describe what they represent
 * when they use this traversal definition
 * @property usedFor Enum used for what this traversal will be used for
 * @property paths Paths that begin at this adapters resource and eventually end on a single resource endpoint
 *
 * @see [TagResourceDefinition][com.garterel.vrops.compiler.definition.resources.TagResourceDefinition] To start the traversal off a Tag Resource
 * @see [CustomResourceDefinition][com.garterel.vrops.compiler.definition.resources.CustomResourceDefinition] To start the traversal off a Custom Resource
 */
class TraversalFromLocalResource(
    override val traversalName: String,
    val resourceReferenceRootKind: IExUnoResourceDefRef,
    override val iconName: String,
    override val description: String,
    override val usedFor: UsedFor = UsedFor.AllPurposes,
    override vararg val paths: Path
) : TraversalSpecDefinition()

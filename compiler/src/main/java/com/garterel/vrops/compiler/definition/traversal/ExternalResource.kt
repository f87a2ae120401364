/*
 * Describes a path step into a resource kind owned by another adapter kind, with its direction and
 * optional modifiers, which default to none.
 */
package com.garterel.vrops.compiler.definition.traversal

import com.garterel.vrops.compiler.generation.DescribeEnums.Traversal.PathDirection
import com.garterel.vrops.compiler.generation.DescribeEnums.Traversal.PathDirectionModifier

data class ExternalResource(val adapterKind: String,
                            val resourceKind: String,
                            override val direction: PathDirection,
                            val directionModifiers: List<PathDirectionModifier> = listOf()) : PathEntry()

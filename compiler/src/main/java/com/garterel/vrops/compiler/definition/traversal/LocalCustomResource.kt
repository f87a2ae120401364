/*
 * Describes a path step to a local resource kind in a given direction.
 */
package com.garterel.vrops.compiler.definition.traversal

import com.garterel.vrops.compiler.generation.DescribeEnums.Traversal.PathDirection

data class LocalCustomResource(val resourceKind: String, override val direction: PathDirection) : PathEntry()

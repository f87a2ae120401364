/*
 * Renders an ordered array of path entries as one string, through toString or the static helpers.
 * Each entry gives its adapter and resource kinds, and every entry after the first also adds its
 * direction and modifiers.
 */
package com.garterel.vrops.compiler.execution.configuration.traversal

import com.garterel.vrops.compiler.generation.DescribeEnums.Traversal.PathDirection

/**
 * Ordered path of resource entries, rendered as "adapterKind::resourceKind" segments joined by "||".
 */
class ExtensionPathConfiguration(
        private val resourceArray: Array<ExtensionPathEntryConfiguration>
) {

    /**
     * These helpers let callers render a bare entry array without building an instance.
     */
    companion object {
        /**
         * Static Logic for getting relation String
         */
        fun getString(resourceArray: Array<ExtensionPathEntryConfiguration>): String
        {
            // The first entry's direction and modifiers are skipped. Two entries give
            // "a::x||b::y::D" followed by the modifiers joined with no separator, and an empty
            // array gives an empty string.
            return resourceArray
                    .mapIndexed { index, it ->
                        "${it.adapterKind}::${it.resourceKind}${
                            if (index == 0) ""
                            else "::${safelyGetDirectionForExceptionMessage(it.direction)}${
                            it.directionModifiers
                                    .joinToString("") { modifier ->  modifier.toString() }}"}"
                    }.joinToString("||")
        }

        /***
         * Used to support "PathDirection.Root" within error messages
         */
        fun safelyGetDirectionForExceptionMessage(pathDirection: PathDirection): String
        {
            // Root is written as the literal text "PathDirection.Root", while every other
            // direction uses its own toString.
            return if (pathDirection == PathDirection.Root) "PathDirection.Root" else pathDirection.toString()
        }
    }

    /**
     * The string is rebuilt on each call, so it shows the array's current contents.
     */
    override fun toString(): String = getString(resourceArray)

}

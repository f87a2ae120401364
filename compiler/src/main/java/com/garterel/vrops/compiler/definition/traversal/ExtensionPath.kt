/*
 * Turns a chain of path entries into an ExtensionPathConfiguration and rejects malformed chains.
 * Each entry is first built into its configuration form using the local adapter kind and data
 * provider configurations. Adjacent pairs are then checked: only the first entry may be Root, and
 * wherever a local entry meets an external one, the external entry must list the local resource's
 * definition reference under the matching relationship direction.
 */
package com.garterel.vrops.compiler.definition.traversal

import com.garterel.vrops.compiler.execution.configuration.DataProviderConfiguration
import com.garterel.vrops.compiler.execution.configuration.traversal.ExtensionPathConfiguration
import com.garterel.vrops.compiler.execution.configuration.traversal.ExtensionPathEntryConfiguration
import com.garterel.vrops.compiler.generation.DescribeEnums.Traversal.PathDirection

/**
 * Defines a path extension from one resource to another.
 */
class ExtensionPath(private vararg val pathEntries: PathEntry) {

    /**
     * Converts this into a configuration and validates the directions and external relationships along the path.
     */
    internal fun build(localAdapterKind: String, dataProviderConfigurations: Map<String, DataProviderConfiguration>) =
        pathEntries.map {
            it.build(localAdapterKind, dataProviderConfigurations)
        }.toTypedArray().let {
            // Rendered once up front so every failure message below can quote the whole path.
            val pathStringForException = "Path: ${ExtensionPathConfiguration.getString(it)}"

            it.withIndex().forEach { (index, value) ->
                if (index == 0) {
                    require(value.direction == PathDirection.Root) { "The first element in a path must have a path direction of root!" }
                } else {
                    // Root is accepted only at index 0, so any later Root fails here with the same
                    // message text as the check above.
                    require(value.direction != PathDirection.Root) { "The first element in a path must have a path direction of root!" }
                    val previousValue = it[index - 1]
                    // Only a local/external boundary is checked; two adjacent local entries or two
                    // adjacent external entries pass with no relationship check.
                    when {
                        previousValue is ExtensionPathEntryConfiguration.ExternalResource && value is ExtensionPathEntryConfiguration.LocalResource -> {
                            ensureLocalResourceIsChildOfExternal(
                                externalResource = previousValue,
                                localResource = value,
                                localResourceIsCurrent = true,
                                pathStringForException = pathStringForException
                            )
                        }
                        value is ExtensionPathEntryConfiguration.ExternalResource && previousValue is ExtensionPathEntryConfiguration.LocalResource -> {
                            ensureLocalResourceIsChildOfExternal(
                                externalResource = value,
                                localResource = previousValue,
                                localResourceIsCurrent = false,
                                pathStringForException = pathStringForException
                            )
                        }
                    }
                }
            }
            ExtensionPathConfiguration(
                it
            )
        }

    private fun ensureLocalResourceIsChildOfExternal(
        externalResource: ExtensionPathEntryConfiguration.ExternalResource,
        localResource: ExtensionPathEntryConfiguration.LocalResource,
        localResourceIsCurrent: Boolean,
        pathStringForException: String
    ) {
        // A lambda, so the message string is assembled only when a check fails.
        val buildErrorMessage = {
            "An external relationship between ${externalResource.resourceKind}" +
                " was not found to a ${ExtensionPathConfiguration.safelyGetDirectionForExceptionMessage(externalResource.direction)}" +
                " of type ${localResource.resourceKind}. $pathStringForException"
        }
        // The key is looked up in the external entry's relationship map. When the local entry
        // comes second, its own direction is used (Child stays Child, anything else becomes
        // Parent). When the external entry comes second, its direction is inverted: an external
        // Child after a local entry looks up Parent, and any other direction looks up Child.
        val relationshipKey = if (localResourceIsCurrent)
            if (localResource.direction == PathDirection.Child)
                PathDirection.Child
            else
                PathDirection.Parent
        else
            if (externalResource.direction == PathDirection.Child)
                PathDirection.Parent
            else
                PathDirection.Child
        // A missing direction key and a missing reference both raise IllegalArgumentException with
        // the same message.
        val relationshipsForDirection =
            externalResource.externalRelationshipEntries[relationshipKey] ?: throw IllegalArgumentException(
                buildErrorMessage.invoke()
            )
        require(relationshipsForDirection.contains(localResource.resourceConfiguration.resourceDefinitionReference)) {
            buildErrorMessage.invoke()
        }
    }

}

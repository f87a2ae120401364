/*
 * Checks and assembles a traversal path that starts at a root resource kind and steps through a
 * chain of further entries. Path holds the entries it was constructed with. build first resolves
 * the root kind to a Root-direction entry, then builds each entry into a PathEntryConfiguration in
 * order. It rejects any kind repeated among the built entries, then walks adjacent pairs, from the
 * root to the first entry and onward, through validatePreviousToCurrentPathEntry, which dispatches
 * on the two entry kinds to a relationship check or throws for an unsupported combination. Every
 * failure is an exception that carries the rendered path string.
 */
package com.garterel.vrops.compiler.definition.traversal

import com.garterel.exuno.definition.IRelationshipDefinition
import com.garterel.exuno.result.IRelationship
import com.garterel.vrops.compiler.execution.configuration.DataProviderConfiguration
import com.garterel.vrops.compiler.execution.configuration.relationships.ExternalRelationshipType
import com.garterel.vrops.compiler.execution.configuration.relationships.InterDataProviderRelationshipConfigurations
import com.garterel.vrops.compiler.execution.configuration.resources.CustomResourceConfiguration
import com.garterel.vrops.compiler.execution.configuration.resources.TagResourceConfiguration
import com.garterel.vrops.compiler.execution.configuration.traversal.PathConfiguration
import com.garterel.vrops.compiler.execution.configuration.traversal.PathEntryConfiguration
import com.garterel.vrops.compiler.generation.DescribeEnums.Traversal.PathDirection

/**
 * Defines a path from a root resource kind to a set of [PathEntry] instances.
 */
class Path(vararg pathEntries: PathEntry) {

    /**
     * Kept in the order given, and that order is the order of steps: each entry is checked against
     * the one before it, and the first against the root.
     */
    private val pathEntries = pathEntries

    /**
     * Builds a [PathConfiguration] based on the [rootKind] from the [dataProviderConfigurations].
     */
    internal fun build(localAdapterKind: String,
                       rootKind: String,
                       dataProviderConfigurations: Map<String, DataProviderConfiguration>,
                       tagResourceConfigurations: Set<TagResourceConfiguration>,
                       customResourceConfigurations: Set<CustomResourceConfiguration>,
                       interDataProviderRelationships: InterDataProviderRelationshipConfigurations): PathConfiguration {
        // The root entry is used only for checking and for the exception text; the returned
        // PathConfiguration receives the root kind string, not this entry.
        val rootKindPathEntry = getPathEntryForRootKind(localAdapterKind, rootKind, dataProviderConfigurations, tagResourceConfigurations, customResourceConfigurations, interDataProviderRelationships)
        // Every entry is built with the same adapter kind and configurations as the root, and the
        // resulting array keeps the constructor order.
        val resourceEntries = pathEntries.map { it.build(localAdapterKind, dataProviderConfigurations, tagResourceConfigurations, customResourceConfigurations, interDataProviderRelationships) }.toTypedArray()

        // Rendered once up front so that each check can append the full path to its message,
        // including the branches that only reject an unsupported combination.
        val pathStringForException = "Path: ${PathConfiguration.getString(rootKindPathEntry.adapterKind, rootKindPathEntry.resourceKind, resourceEntries)}"

        // The duplicate check runs before the relationship walk, so a path that repeats a kind
        // fails with the cycle message even when its steps are also unrelated.
        ensureThatPathsDoNotContainCycles(resourceEntries, pathStringForException)

        // Only adjacent pairs are checked; an entry is never compared with anything but its
        // immediate neighbour.
        ensureThatRelationshipsExist(rootKindPathEntry, resourceEntries, pathStringForException)

        // Reached only when both checks have returned without throwing.
        return PathConfiguration(localAdapterKind, rootKind, resourceEntries)
    }

    /**
     * Lookup order is custom resources, then tag resources, then every resource type of every data
     * provider in the map's iteration order, and the first match wins. A kind defined as a custom
     * resource therefore shadows a tag or data provider type with the same name. All three
     * comparisons ignore case, and if nothing matches an IllegalArgumentException names the kind.
     */
    private fun getPathEntryForRootKind(localAdapterKind: String,
                                        rootKind: String,
                                        dataProviderConfigurations: Map<String, DataProviderConfiguration>,
                                        tagResourceConfigurations: Set<TagResourceConfiguration>,
                                        customResourceConfigurations: Set<CustomResourceConfiguration>,
                                        interDataProviderRelationships: InterDataProviderRelationshipConfigurations): PathEntryConfiguration {
        return customResourceConfigurations.firstOrNull { it.resourceKind.equals(rootKind, true) }
                ?.let {
                    PathEntryConfiguration.LocalCustomResource(localAdapterKind, PathDirection.Root, it)
                }
                ?: tagResourceConfigurations.firstOrNull { it.resourceKind.equals(rootKind, true) }
                        ?.let {
                            PathEntryConfiguration.LocalResourceFromTag(localAdapterKind, PathDirection.Root, it)
                        }
                ?: dataProviderConfigurations.values.flatMap { it.resourceTypeToConfiguration.values }.firstOrNull { it.resourceKey.equals(rootKind, true) }
                        ?.let {
                            val relatives = it.getRelatedInterDataProviderRelationships(interDataProviderRelationships)
                            // The pair's first list supplies the child keys and its second list
                            // the parent keys. Both become sets, so a key listed twice appears
                            // once. findInterDataProviderRelationship later searches these sets
                            // when the root is the earlier entry of the first step.
                            val children = relatives.first.map { rel -> rel.childResourceKey }.toSet()
                            val parents = relatives.second.map { rel -> rel.parentResourceKey }.toSet()
                            PathEntryConfiguration.LocalResource(
                                    localAdapterKind,
                                    PathDirection.Root,
                                    it,
                                    children,
                                    parents)
                        }
                ?: throw IllegalArgumentException("The root kind, of type $rootKind, could not be found in the DataProviderConfigurations, TagResourceConfigurations, or CustomResourceConfigurations provided")
    }

    /**
     * Entries are grouped by resourceKind, and any group with more than one member fails. For
     * example, entries B, C, B give a group B of size 2 and throw, even though no single step
     * repeats a kind. The root entry is not part of the grouping.
     */
    private fun ensureThatPathsDoNotContainCycles(resourceEntries: Array<PathEntryConfiguration>, pathStringForException: String) {
        val groupedByKind = resourceEntries.groupBy { it.resourceKind }
        val cycles = groupedByKind.filter { it.value.size > 1 }
        if (cycles.isNotEmpty()) {
            throw IllegalArgumentException("The path contains cycles. $pathStringForException")
        }
    }

    private fun ensureThatRelationshipsExist(rootKindPathEntry: PathEntryConfiguration,
                                             resourceEntries: Array<PathEntryConfiguration>,
                                             pathStringForException: String) {
        // The walk starts from the root, so the first check is the root against the first entry;
        // with no entries, no check runs and the path is accepted.
        var previous = rootKindPathEntry
        var current: PathEntryConfiguration

        // Already ensured that root kind exists
        resourceEntries.forEach {
            current = it
            // Throws on the first unrelated or unsupported pair, so later pairs are not checked.
            validatePreviousToCurrentPathEntry(previous, current, pathStringForException)

            previous = current
        }
    }

    companion object {

        /**
         * Public, so it can also be called on a pair outside build. The outer when picks on the
         * previous entry's type and the inner on the current one's. The helpers take their
         * arguments by role, not by position in the path, and a flag tells which of them is the
         * current entry; that flag decides whose direction is read. External-to-external steps
         * pass unchecked. External to tag, custom to custom, custom with tag in either order, tag
         * to external and tag to tag all throw UnsupportedOperationException.
         */
        fun validatePreviousToCurrentPathEntry(previous: PathEntryConfiguration, current: PathEntryConfiguration, pathStringForException: String) {
            when (previous) {
                is PathEntryConfiguration.LocalResource -> {
                    // With a local entry first, the external and tag helpers receive the local
                    // entry as the earlier one, so their flag is false, while the custom helper
                    // gets true because the custom entry is current.
                    when (current) {
                        is PathEntryConfiguration.ExternalResource -> ensureLocalResourceIsRelatedToExternal(current, previous, false, pathStringForException)
                        is PathEntryConfiguration.LocalCustomResource -> ensureCustomResourceIsRelatedToLocal(true, current, previous, pathStringForException)
                        is PathEntryConfiguration.LocalResource -> ensureLocalResourcesAreRelated(previous, current, pathStringForException)
                        is PathEntryConfiguration.LocalResourceFromTag -> ensureLocalResourceIsRelatedToTag(current, previous, false, pathStringForException)
                    }
                }
                is PathEntryConfiguration.ExternalResource -> {
                    // With an external entry first, both flags are true: the custom entry or the
                    // local entry is the current one.
                    when (current) {
                        is PathEntryConfiguration.ExternalResource -> {
                            // External to external relationships are not validated
                        }
                        is PathEntryConfiguration.LocalCustomResource -> ensureCustomResourceIsRelatedToExternal(current, previous, true, pathStringForException)
                        is PathEntryConfiguration.LocalResource -> ensureLocalResourceIsRelatedToExternal(previous, current, true, pathStringForException)
                        is PathEntryConfiguration.LocalResourceFromTag -> throw UnsupportedOperationException("TagResourceDefinition instances do not currently support being relatives of external resource kinds. $pathStringForException")
                    }
                }
                is PathEntryConfiguration.LocalCustomResource -> {
                    // With a custom entry first, the flags are false because the custom entry is
                    // the earlier one.
                    when (current) {
                        is PathEntryConfiguration.ExternalResource -> ensureCustomResourceIsRelatedToExternal(previous, current, false, pathStringForException)
                        is PathEntryConfiguration.LocalCustomResource -> throw UnsupportedOperationException("Custom resources are not currently supported as relatives of other custom resources. $pathStringForException")
                        is PathEntryConfiguration.LocalResource -> ensureCustomResourceIsRelatedToLocal(false, previous, current, pathStringForException)
                        is PathEntryConfiguration.LocalResourceFromTag -> ensureCustomResourceIsRelatedToTagResource(pathStringForException)
                    }
                }
                is PathEntryConfiguration.LocalResourceFromTag -> {
                    // With a tag entry first, the local helper gets true because the local entry
                    // is current.
                    when (current) {
                        is PathEntryConfiguration.ExternalResource -> throw UnsupportedOperationException("External resources are not currently supported as relatives of local tag resources. $pathStringForException")
                        is PathEntryConfiguration.LocalCustomResource -> ensureCustomResourceIsRelatedToTagResource(pathStringForException)
                        is PathEntryConfiguration.LocalResource -> ensureLocalResourceIsRelatedToTag(previous, current, true, pathStringForException)
                        is PathEntryConfiguration.LocalResourceFromTag -> throw UnsupportedOperationException("TagResourceDefinition instances do not currently support being children of other TagResourceDefinition instances. $pathStringForException")
                    }
                }
            }
        }

        /**
         * Passes when the custom resource's external relationships contain one that meets three
         * tests: its adapter kind equals the external entry's, its resource kinds include the
         * external kind, and its type fits the step direction. The adapter kind and resource kind
         * comparisons are exact, unlike the case-insensitive root lookup.
         */
        private fun ensureCustomResourceIsRelatedToExternal(customResource: PathEntryConfiguration.LocalCustomResource,
                                                            externalResource: PathEntryConfiguration.ExternalResource,
                                                            customResourceIsCurrent: Boolean,
                                                            pathStringForException: String) {
            val externalRelationship = customResource.customResourceConfiguration.externalRelationships.find {
                val relationshipInfo = it.externalRelationshipInfo
                // The direction of the step is read from the current entry. A Child custom entry
                // needs CHILD_OF_EXTERNAL. A Child external entry needs the reverse,
                // PARENT_OF_EXTERNAL.
                val directionMatchesRelationshipType = if (customResourceIsCurrent) {
                    // For example, a custom entry that follows an external entry with direction
                    // Parent accepts only a PARENT_OF_EXTERNAL relationship, while Root accepts
                    // either type.
                    when (customResource.direction) {
                        PathDirection.Child -> it.externalRelationshipType == ExternalRelationshipType.CHILD_OF_EXTERNAL
                        PathDirection.Parent -> it.externalRelationshipType == ExternalRelationshipType.PARENT_OF_EXTERNAL
                        PathDirection.Root -> true
                    }
                } else {
                    // For example, an external entry that follows a custom entry with direction
                    // Parent requires a CHILD_OF_EXTERNAL relationship toward that external kind.
                    when (externalResource.direction) {
                        PathDirection.Child -> it.externalRelationshipType == ExternalRelationshipType.PARENT_OF_EXTERNAL
                        PathDirection.Parent -> it.externalRelationshipType == ExternalRelationshipType.CHILD_OF_EXTERNAL
                        PathDirection.Root -> true
                    }
                }

                relationshipInfo.adapterKind == externalResource.adapterKind
                        && relationshipInfo.resourceKinds.contains(externalResource.resourceKind)
                        && directionMatchesRelationshipType
            }

            // find returns null when no relationship passes all three tests, which includes an
            // empty list.
            if (externalRelationship == null) {
                throw IllegalArgumentException("An ExternalRelationship was not found between LocalCustomResource ${customResource.resourceKind} and external resource ${externalResource.resourceKind}. $pathStringForException")
            }
        }

        private fun ensureCustomResourceIsRelatedToLocal(customResourceIsCurrent: Boolean,
                                                         customResource: PathEntryConfiguration.LocalCustomResource,
                                                         localResource: PathEntryConfiguration.LocalResource,
                                                         pathStringForException: String) {
            // The direction of the step is read from the current entry. A Child local entry is
            // looked for among the custom resource's children; a Child custom entry makes the
            // local kind one of its parents. A Root step accepts either.
            val relatedKindKeys = when(if (customResourceIsCurrent) customResource.direction else localResource.direction) {
                PathDirection.Child -> if (customResourceIsCurrent) customResource.customResourceConfiguration.parentKindKeys else customResource.customResourceConfiguration.childKindKeys
                PathDirection.Parent -> if (customResourceIsCurrent) customResource.customResourceConfiguration.childKindKeys else customResource.customResourceConfiguration.parentKindKeys
                PathDirection.Root -> listOf(customResource.customResourceConfiguration.parentKindKeys, customResource.customResourceConfiguration.childKindKeys).flatten()
            }

            // The test is exact list membership of the local kind. For example, with the custom
            // entry first and the local entry current with direction Child, the local kind must
            // appear in the custom resource's childKindKeys.
            val match = relatedKindKeys.contains(localResource.resourceKind)

            if (!match) {
                throw IllegalArgumentException("A relationship was not found between custom resource ${customResource.customResourceConfiguration.resourceKind} and local resource ${localResource.resourceKind}. $pathStringForException")
            }
        }

        /**
         * Declared to return Nothing, so both dispatch branches that call it always end in this
         * exception.
         */
        private fun ensureCustomResourceIsRelatedToTagResource(pathStringForException: String): Nothing {
            throw UnsupportedOperationException("Custom resources are not currently supported as relatives of tag resources. $pathStringForException")
        }

        /**
         * Receives the external entry first whatever its position in the path, and the flag says
         * whether the local entry is current. The external entry's direction decides only whether
         * a check runs: Child or Parent is checked, and Root throws. Root is reserved for the
         * first element, and the root built in this class is never external.
         */
        private fun ensureLocalResourceIsRelatedToExternal(externalResource: PathEntryConfiguration.ExternalResource,
                                                           localResource: PathEntryConfiguration.LocalResource,
                                                           localResourceIsCurrent: Boolean,
                                                           pathStringForException: String) {
            when (externalResource.direction) {
                PathDirection.Child, PathDirection.Parent -> {
                    // Invert the direction
                    val localIsChild = if (localResourceIsCurrent) {
                        // With the local entry current, its own direction says which set to
                        // search: Child selects the Child set.
                        localResource.direction == PathDirection.Child
                    } else {
                        // When the external entry comes after the local one, the local side is the
                        // child exactly when the external entry does not step down to a child, so
                        // a Parent external step selects the Child set.
                        externalResource.direction != PathDirection.Child
                    }
                    // The external entry holds its relationships keyed by direction, and a missing
                    // key yields null, which fails the test below. For example, with a local root
                    // followed by an external entry of direction Child, localIsChild is false, so
                    // the Parent set must contain the local type's definition reference.
                    val externalRelationships = externalResource.externalRelationships[if (localIsChild) PathDirection.Child else PathDirection.Parent]

                    // Compared with == true so that a null set counts as no match rather than as a
                    // pass.
                    if (externalRelationships?.contains(localResource.resourceConfiguration.resourceDefinitionReference) == true) {
                        return
                    }
                    throw IllegalArgumentException("An external relationship was not found to have a child of type ${localResource.resourceKind}. $pathStringForException")
                }
                PathDirection.Root -> throw getPathDirectionRootException(pathStringForException)
            }
        }

        /**
         * Returns whichever lookup succeeds, a relationship definition or a resource key. The
         * dispatch ignores that value, so only the throw matters. The four lookups run in order
         * and the first non-null result wins.
         */
        private fun ensureLocalResourcesAreRelated(previous: PathEntryConfiguration.LocalResource,
                                                   current: PathEntryConfiguration.LocalResource,
                                                   pathStringForException: String): Any {
            // The step direction comes from the current entry; Root there throws, because only the
            // first entry may be Root.
            return when (current.direction) {
                PathDirection.Child, PathDirection.Parent -> {
                    // The first lookup searches the current entry's relationships. The second
                    // swaps the roles and searches the previous entry's. Then the
                    // inter-data-provider sets of each side are tried. Because of the swap, a
                    // relationship declared on either type satisfies the step.
                    findRelationshipBetweenTwoResources(previous, current)
                            ?: findRelationshipBetweenTwoResources(current, previous)
                            ?: findInterDataProviderRelationship(previous, current)
                            ?: findInterDataProviderRelationship(current, previous)
                            ?: throw IllegalArgumentException("A relationship was not found between kinds ${previous.resourceKind} and ${current.resourceKind}. $pathStringForException")
                }
                PathDirection.Root -> throw getPathDirectionRootException(pathStringForException)
            }
        }

        /**
         * Only PARENT_CHILD relationships count, and type names are compared ignoring case. The
         * orientation comes from the direction of the entry passed as current. When the caller
         * swaps the arguments, that is the earlier entry's direction, so a Root entry there takes
         * the else branch.
         */
        private fun findRelationshipBetweenTwoResources(previous: PathEntryConfiguration.LocalResource,
                                                        current: PathEntryConfiguration.LocalResource): IRelationshipDefinition? {
            return current.resourceConfiguration.relationships.find {
                it.type == IRelationship.Type.PARENT_CHILD
                        && if (current.direction == PathDirection.Child) {
                    it.resourceOneType.equals(previous.resourceConfiguration.resourceDefinition.type, true)
                            && it.resourceTwoType.equals(current.resourceConfiguration.resourceDefinition.type, true)
                } else {
                    // For example, with previous type A and current type B of direction Parent, a
                    // relationship with resourceOneType B and resourceTwoType A is required.
                    it.resourceOneType.equals(current.resourceConfiguration.resourceDefinition.type, true)
                            && it.resourceTwoType.equals(previous.resourceConfiguration.resourceDefinition.type, true)
                }
            }
        }

        private fun findInterDataProviderRelationship(previous: PathEntryConfiguration.LocalResource,
                                                      current: PathEntryConfiguration.LocalResource): String? {
            // Direction is ignored here: the current key matches if it appears in either the
            // previous entry's inter-data-provider children or its parents, by exact string
            // equality. The root's sets come from getPathEntryForRootKind above.
            return previous.interDataProviderChildren.firstOrNull { it == current.resourceConfiguration.resourceKey }
                    ?: previous.interDataProviderParents.firstOrNull { it == current.resourceConfiguration.resourceKey }
        }

        /**
         * Receives the tag entry first whatever its position in the path, and membership is tested
         * with the local type's definition reference. With the local entry current, its direction
         * picks the list directly. With the tag entry current, the lists swap, so a Child tag
         * requires the local type among its parents.
         */
        private fun ensureLocalResourceIsRelatedToTag(tagResource: PathEntryConfiguration.LocalResourceFromTag,
                                                      localResource: PathEntryConfiguration.LocalResource,
                                                      localResourceIsCurrent: Boolean,
                                                      pathStringForException: String) {
            if (localResourceIsCurrent) {
                when (localResource.direction) {
                    PathDirection.Child -> {
                        if (!tagResource.tagResourceConfiguration.relatedChildKinds.contains(localResource.resourceConfiguration.resourceDefinitionReference)) {
                            throw IllegalArgumentException("A resource of type ${localResource.resourceKind} was not found as a child of tag type ${tagResource.resourceKind}. $pathStringForException")
                        }
                    }
                    PathDirection.Parent -> {
                        if (!tagResource.tagResourceConfiguration.relatedParentKinds.contains(localResource.resourceConfiguration.resourceDefinitionReference)) {
                            throw IllegalArgumentException("A resource of type ${localResource.resourceKind} was not found as a parent of tag type ${tagResource.resourceKind}. $pathStringForException")
                        }
                    }
                    PathDirection.Root -> {
                        // Root entries need no relationship check
                    }
                }
            } else {
                // For example, with the local entry first and a tag entry of direction Parent as
                // current, the local type's reference must be among the tag's relatedChildKinds.
                when (tagResource.direction) {
                    PathDirection.Child -> {
                        if (!tagResource.tagResourceConfiguration.relatedParentKinds.contains(localResource.resourceConfiguration.resourceDefinitionReference)) {
                            throw IllegalArgumentException("A resource of type ${localResource.resourceKind} was not found as a parent of tag type ${tagResource.resourceKind}. $pathStringForException")
                        }
                    }
                    PathDirection.Parent -> {
                        if (!tagResource.tagResourceConfiguration.relatedChildKinds.contains(localResource.resourceConfiguration.resourceDefinitionReference)) {
                            throw IllegalArgumentException("A resource of type ${localResource.resourceKind} was not found as a child of tag type ${tagResource.resourceKind}. $pathStringForException")
                        }
                    }
                    PathDirection.Root -> {
                        // Root entries need no relationship check
                    }
                }
            }
        }

        /**
         * Only builds the exception; callers throw it themselves, which lets the when branches
         * that use it end in a throw.
         */
        private fun getPathDirectionRootException(pathStringForException: String): IllegalArgumentException = IllegalArgumentException("PathDirection.Root is reserved for the first element in a path. $pathStringForException")
    }
}

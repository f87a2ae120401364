package com.garterel.vrops.compiler.definition.traversal

import com.garterel.vrops.compiler.execution.configuration.DataProviderConfiguration
import com.garterel.vrops.compiler.execution.configuration.relationships.InterDataProviderRelationshipConfigurations
import com.garterel.vrops.compiler.execution.configuration.resources.CustomResourceConfiguration
import com.garterel.vrops.compiler.execution.configuration.resources.ResourceConfiguration
import com.garterel.vrops.compiler.execution.configuration.resources.TagResourceConfiguration
import com.garterel.vrops.compiler.execution.configuration.traversal.ExtensionPathEntryConfiguration
import com.garterel.vrops.compiler.execution.configuration.traversal.IPathEntry
import com.garterel.vrops.compiler.execution.configuration.traversal.PathEntryConfiguration
import com.garterel.vrops.compiler.generation.DescribeEnums.Traversal.PathDirection

/**
 * Class that represents a path in the adapter.  These paths contain information on how the traversal will
 * get to a specific resource in the traversal
 *
 * @throws IllegalArgumentException The [resourceKind] provided does not match up with a resource in the adapter.
 *         There must be a [ResourceDefinition][com.garterel.vrops.compiler.definition.resources.ResourceDefinition]
 *         with [kind] == [resourceKind] OR a [TagResourceDefinition][com.garterel.vrops.compiler.definition.resources.TagResourceDefinition]
 *         with [kind] == [resourceKind]
 *
 * @see PathDirection Used to determine the direction of the path
 */
sealed class PathEntry {
    /** The direction that will be traversed in the path **/
    abstract val direction: PathDirection

    /**
     * Used to create a [ExtensionPathEntryConfiguration] from the current path entry and the
     * [dataProviderConfigurations].
     *
     * @param localAdapterKind holds the adapter kind of the current [ManagementPackDefinition][com.garterel.vrops.compiler.definition.ManagementPackDefinition]
     * @param dataProviderConfigurations A map containing all of the [DataProviderConfiguration] objects that holds all of the [ResourceConfiguration] objects for the traversal.
     *
     * @throws IllegalArgumentException if this entry is a custom or tag resource, which Extension Paths do not support yet
     */
    internal fun build(localAdapterKind: String, dataProviderConfigurations: Map<String, DataProviderConfiguration>): ExtensionPathEntryConfiguration {
        // The when is exhaustive over the sealed subclasses, so a new PathEntry subclass will not
        // compile until this build handles it.
        return when (this) {
            is ExternalResource -> {
                // Extension paths carry direction modifiers through unchanged, unlike the
                // non-Extension build, which rejects them.
                ExtensionPathEntryConfiguration.ExternalResource(
                    adapterKind = this.adapterKind,
                    resourceKind = this.resourceKind,
                    direction = this.direction,
                    directionModifiers = this.directionModifiers,
                    externalRelationshipEntries = IPathEntry.findExternalRelationshipEntries(this.adapterKind, this.resourceKind, dataProviderConfigurations)
                )
            }
            is LocalResource -> {
                // The result is the whole resource configuration matched by reference, not a kind
                // string; no inter-data-provider relationships are gathered on this path.
                val resourceConfiguration = IPathEntry.findResourceConfiguration(this.resourceDefinitionReference, dataProviderConfigurations)

                ExtensionPathEntryConfiguration.LocalResource(
                    adapterKind = localAdapterKind,
                    direction = this.direction,
                    resourceConfiguration = resourceConfiguration
                )
            }
            is LocalCustomResource -> {
                // Extension paths accept only external and local-reference entries; a custom
                // resource entry fails the whole build.
                throw IllegalArgumentException("Custom resources are not yet supported for Extension Paths")
            }
            is LocalResourceFromTag -> {
                // A tag resource entry fails the Extension build the same way; the non-Extension
                // build resolves it against the tag resource set.
                throw IllegalArgumentException("Tag resources are not yet supported for Extension Paths")
            }
        }
    }

    /**
     * Used to create a [PathEntryConfiguration] from the current path entry and the
     * [dataProviderConfigurations].
     *
     * @param localAdapterKind holds the adapter kind of the current [ManagementPackDefinition][com.garterel.vrops.compiler.definition.ManagementPackDefinition]
     * @param dataProviderConfigurations A map containing all of the [DataProviderConfiguration] objects that holds all of the [ResourceConfiguration] objects for the traversal.
     * @param tagResourceConfigurations Contains all of the tag resources that exist in the adapter
     * @param customResourceConfigurations Contains all of the custom resources that exist in the adapter
     * @param interDataProviderRelationshipConfigurations All of the inter data provider relationships that exist in the adapter
     *
     * @throws IllegalArgumentException if an external resource entry has direction modifiers
     */
    internal fun build(
        localAdapterKind: String,
        dataProviderConfigurations: Map<String, DataProviderConfiguration>,
        tagResourceConfigurations: Set<TagResourceConfiguration>,
        customResourceConfigurations: Set<CustomResourceConfiguration>,
        interDataProviderRelationshipConfigurations: InterDataProviderRelationshipConfigurations
    ): PathEntryConfiguration {
        // Every branch resolves the entry against the configurations passed in, so a kind or
        // reference with no matching configuration fails here, at build time.
        return when (this) {
            is ExternalResource -> {
                // Relationship entries are looked up before the modifier check, so a lookup
                // failure is reported ahead of the unsupported-modifier error.
                val externalRelationshipEntries = IPathEntry.findExternalRelationshipEntries(this.adapterKind, this.resourceKind, dataProviderConfigurations)

                // The non-Extension external configuration has no field for direction modifiers,
                // so any modifier is refused here rather than dropped without notice.
                if (this.directionModifiers.isNotEmpty()) {
                    throw IllegalArgumentException("Direction modifiers are not yet supported for non-Extension Paths")
                }

                PathEntryConfiguration.ExternalResource(
                    adapterKind = this.adapterKind,
                    resourceKind = this.resourceKind,
                    direction = this.direction,
                    externalRelationships = externalRelationshipEntries
                )
            }
            is LocalResource -> {
                val resourceConfiguration = IPathEntry.findResourceConfiguration(this.resourceDefinitionReference, dataProviderConfigurations)
                // Splits the resource's inter-data-provider relationships into those that give it
                // children and those that give it parents; only the opposite resource's key from
                // each side is kept.
                val (interDpRelationshipsToChildren, interDpRelationshipsToParents) = resourceConfiguration.getRelatedInterDataProviderRelationships(interDataProviderRelationshipConfigurations)
                // The child resource keys of relationships where this resource is the parent.
                val childResources = interDpRelationshipsToChildren.map { it.childResourceKey }
                // The parent resource keys of relationships where this resource is the child.
                val parentResources = interDpRelationshipsToParents.map { it.parentResourceKey }

                PathEntryConfiguration.LocalResource(
                    adapterKind = localAdapterKind,
                    direction = this.direction,
                    resourceConfiguration = resourceConfiguration,
                    interDataProviderChildren = childResources.toSortedSet(),
                    interDataProviderParents = parentResources.toSortedSet()
                )
            }
            is LocalCustomResource -> {
                // The custom resource is looked up by its kind string in the adapter's custom
                // resource set, not in the data provider map.
                val customResourceConfiguration = IPathEntry.findCustomResource(this.resourceKind, customResourceConfigurations)

                // This branch returns straight from build; it yields the same value the when
                // expression would give.
                return PathEntryConfiguration.LocalCustomResource(
                    adapterKind = localAdapterKind,
                    direction = this.direction,
                    customResourceConfiguration = customResourceConfiguration
                )
            }
            is LocalResourceFromTag -> {
                // Tag entries are resolved by kind string against the tag set alone, so a resource
                // definition of the same kind does not satisfy this lookup.
                val tagResourceConfiguration = IPathEntry.findTagResource(this.resourceKind, tagResourceConfigurations)

                PathEntryConfiguration.LocalResourceFromTag(
                    adapterKind = localAdapterKind,
                    direction = this.direction,
                    tagResourceConfiguration = tagResourceConfiguration
                )
            }
        }
    }
}

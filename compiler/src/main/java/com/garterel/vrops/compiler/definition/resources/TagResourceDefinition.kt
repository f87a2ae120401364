package com.garterel.vrops.compiler.definition.resources

import com.garterel.exuno.defref.IExUnoResourceDefRef
import com.garterel.vrops.compiler.execution.configuration.resources.TagResourceConfiguration
import com.vmware.tvs.vrealize.adapter.core.data.Resource
import com.vmware.tvs.vrealize.adapter.core.extensions.relationships.RelationshipInfo

/**
 * Builder for a tag resource; build() rejects a tag that never had a parent, child or external
 * child set.
 */
class TagResourceDefinition(
    resourceName: String,
    resourceKind: String,
    resourceKindLabel: String
) : NonDataProviderResourceDefinition(resourceName, resourceKind, resourceKindLabel) {

    /**
     * Shadows kotlin.Exception inside this class, so the bare name Exception in build() refers to
     * this type.
     */
    class Exception(override val message: String, override val cause: Throwable?) : kotlin.Exception(message) {
        constructor(message: String) : this(message, null)
    }

    private var isPerAdapterInstance = false

    /**
     * Set by withChildren, withParents and withExternalChildren; build() throws when it is still
     * false.
     */
    private var parentOrChildDefined = false

    private val mutableRelationshipInfos: MutableList<RelationshipInfo> = mutableListOf()
    /**
     * Read-only view of the same list, so later additions show through it.
     */
    internal val relationshipInfos: List<RelationshipInfo> get() = mutableRelationshipInfos

    /**
     * Maps each external adapter kind to the resource kinds of that adapter which this tag relates to.
     */
    private val externalAdapterToResources: MutableMap<String, MutableSet<String>> = mutableMapOf()

    /**
     * Sets the child definitions and the filter method to use for just this resource definition.
     */
    fun withChildren(
        references: Set<IExUnoResourceDefRef>,
        filterFunction: ((Resource) -> Boolean)
    ): TagResourceDefinition {
        setChildren(references, filterFunction)
        parentOrChildDefined = true
        return this
    }

    /**
     * Sets the parent definitions and the filter method to use for just this resource definition.
     */
    fun withParents(
        references: Set<IExUnoResourceDefRef>,
        filterFunction: ((Resource) -> Boolean)
    ): TagResourceDefinition {
        setParents(references, filterFunction)
        parentOrChildDefined = true
        return this
    }

    /**
     * Marks this tag to be created separately for each adapter instance.
     */
    fun createTagForEachAdapterInstance(): TagResourceDefinition {
        isPerAdapterInstance = true
        return this
    }

    /**
     * Adds the ability to tag a set of resources that belong to another Adapter.
     */
    internal fun withExternalChildren(relationshipInfo: RelationshipInfo): TagResourceDefinition {
        // External children alone satisfy the parent-or-child rule in build().
        parentOrChildDefined = true
        mutableRelationshipInfos.add(relationshipInfo)
        return this
    }

    /**
     * Builds the configuration for this tag resource. When external relationships were added, the child filter
     * is replaced by one that matches resources of the related external adapter and resource kinds.
     */
    internal fun build(): TagResourceConfiguration {
        if (!parentOrChildDefined) {
            throw Exception("A TagResourceDefinition must have at least one child or parent.")
        }

        // Only when external relationships exist is the child filter replaced; otherwise the
        // filter from withChildren is kept.
        if(relationshipInfos.isNotEmpty()) {
            relationshipInfos.forEach {
                // Infos sharing an adapter kind merge into one set, so duplicates collapse.
                externalAdapterToResources.getOrPut(it.adapterKind, { mutableSetOf() })
                    .addAll(it.resourceKinds)
            }
            // A resource matches only a configured kind of the same name; a resource from an
            // unlisted adapter kind never matches.
            childFilterFunction = { resource ->
                val resourceKinds = externalAdapterToResources[resource.adapterKind]
                resourceKinds?.any { resourceKind -> resourceKind == resource.resourceKind } ?: false
            }
        }

        // The map passed here is the same mutable instance filled above, so calling build() again
        // adds to it.
        return TagResourceConfiguration(
            resourceName,
            resourceKind,
            resourceKindLabel,
            isPerAdapterInstance,
            childFilterFunction,
            parentFilterFunction,
            relatedChildKinds,
            relatedParentKinds,
            externalAdapterToResources
        )
    }
}

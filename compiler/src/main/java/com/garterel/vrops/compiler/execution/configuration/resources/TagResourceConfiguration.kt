/*
 * Builds and links tag resources, which are resources of configured kinds that group other
 * monitored resources through relationships. convertTagResourcesAndAddMissing turns existing
 * resources of tag kinds into TagResource objects and adds one tag per configuration.
 * addRelationshipsToTagResources then finds or creates each tag and attaches children and parents
 * taken from the non-tag resources in the same ResourceCollection. Related resources are chosen by
 * resource kind plus a filter function, and also by adapter kind and resource kind from the
 * external adapter map.
 */
package com.garterel.vrops.compiler.execution.configuration.resources

import com.garterel.exuno.defref.IExUnoResourceDefRef
import com.garterel.vrops.compiler.execution.AdapterLiveCollector
import com.garterel.vrops.compiler.execution.ManagementPackConstants
import com.garterel.vrops.compiler.execution.configuration.ManagementPackConfiguration
import com.integrien.alive.common.adapter3.Logger
import com.integrien.alive.common.adapter3.ResourceKey
import com.integrien.alive.common.adapter3.config.ResourceConfig
import com.vmware.tvs.vrealize.adapter.core.data.Resource
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection
import com.vmware.tvs.vrealize.adapter.core.data.TagResource
import com.vmware.vrops.logging.AdapterLoggerFactory

/**
 * The isPerAdapterInstance flag adds the adapter instance identifier to the tag key. The
 * externalAdapterToResources map goes from an adapter kind to the resource kinds of that adapter
 * that become children of the tag.
 */
class TagResourceConfiguration(
        override val resourceName: String,
        override val resourceKind : String,
        override val resourceKindLabel: String,
        val isPerAdapterInstance : Boolean,
        override val childFilterFunction: (Resource) -> Boolean,
        override val parentFilterFunction: (Resource) -> Boolean,
        override val relatedChildKinds : Set<IExUnoResourceDefRef>,
        override val relatedParentKinds : Set<IExUnoResourceDefRef>,
        val externalAdapterToResources : Map<String, Set<String>>) :
        INonDataProviderResourceConfiguration {

    companion object {

        fun convertTagResourcesAndAddMissing(tagResourceConfigurations : Set<TagResourceConfiguration>, adapterInstanceResourceConfig : ResourceConfig, monitoredResources : ResourceCollection, adapterKindString : String)
        {
            // Taking the groupBy keys yields the distinct resource kinds of all configurations, so
            // configurations that share a kind collapse into one entry.
            val tagResourceKindKeys : Set<String> = tagResourceConfigurations.groupBy { it.resourceKind }.keys

            // Each resource whose kind is a tag kind is passed back through addReplace as a
            // TagResource built from its own key, so the later "as? TagResource" cast can match
            // it.
            monitoredResources.asSequence()
                    .filter { tagResourceKindKeys.contains(it.resourceKind) }
                    .forEach { monitoredResources.addReplace(TagResource(it.resourceKey)) }

            tagResourceConfigurations.forEach {
                // With per-instance tags the key carries the adapter instance identifier, so each
                // adapter instance gets its own tag; otherwise the key has no identifiers.
                val identifiers = if(it.isPerAdapterInstance) {
                    listOf(AdapterLiveCollector.getAdapterInstanceResourceIdentifier(adapterInstanceResourceConfig))
                } else {
                    emptyList()
                }

                monitoredResources.addReplace(
                        TagResource(
                                ResourceKey(
                                        it.resourceName,
                                        it.resourceKind,
                                        adapterKindString,
                                        identifiers
                                )
                        )
                )
            }
        }

        fun addRelationshipsToTagResources(adapterLoggerFactory: AdapterLoggerFactory, tagResourceConfigurations : Set<TagResourceConfiguration>, monitoredResources : ResourceCollection)
        {
            val tagResourceKindKeys : Set<String> = tagResourceConfigurations.groupBy { it.resourceKind }.keys

            val logger : Logger = adapterLoggerFactory.getLogger(javaClass)

            // Splits resources by whether their kind is a tag kind. A map key exists only when at
            // least one resource falls on that side, which is why both lookups fall back to an
            // empty list.
            val tagAndNonTagResources : Map<Boolean, List<Resource>> = monitoredResources.resources.groupBy { tagResourceKindKeys.contains(it.resourceKind) }
            val nonTagResources : List<Resource> = tagAndNonTagResources[false]?: emptyList()

            tagResourceConfigurations.forEach { tagResourceConfiguration ->

                val tagResources = tagAndNonTagResources[true]?: emptyList()

                // A match that is not a TagResource is replaced by a newly added tag resource
                val tagResource : TagResource = tagResources.find { it.resourceKind == tagResourceConfiguration.resourceKind && it.resourceName == tagResourceConfiguration.resourceName } as? TagResource
                        ?: TagResource(ResourceKey(tagResourceConfiguration.resourceName,
                                tagResourceConfiguration.resourceKind,
                                ManagementPackConstants.adapterKindString())).also { monitoredResources.add(it) }

                // Children come from external adapters and from related kinds, and parents come
                // from related kinds. Relationships are only drawn from non-tag resources, so tags
                // never link to each other here.
                tagResource.addAllChildren(getExternalRelationshipsToTag(logger, tagResourceConfiguration, nonTagResources, tagResource))
                tagResource.addAllChildren(getResourceRelationshipsForTag(nonTagResources, tagResourceConfiguration.relatedChildKinds, tagResourceConfiguration.childFilterFunction ))
                tagResource.addAllParents(getResourceRelationshipsForTag(nonTagResources, tagResourceConfiguration.relatedParentKinds, tagResourceConfiguration.parentFilterFunction ))
            }
        }

        private fun getExternalRelationshipsToTag(logger : Logger, tagResourceConfiguration : TagResourceConfiguration, nonTagResources : List<Resource>, tagResource: TagResource) : List<Resource> {
            if(tagResourceConfiguration.externalAdapterToResources.isEmpty()) return emptyList()

            // Example: with the map {"A" -> {"x"}}, a resource of adapter A and kind x is kept,
            // while A/y and B/x are dropped.
            val result = nonTagResources.groupBy { it.adapterKind }.filter { tagResourceConfiguration.externalAdapterToResources.containsKey(it.key) }.flatMap { rsc ->
                val adapterKind = rsc.key
                rsc.value.groupBy { it.resourceKind }
                        .filter { tagResourceConfiguration.externalAdapterToResources[adapterKind]?.contains(it.key) == true }
                        .flatMap { it.value }
            }
            // The count is logged only when the external map is non-empty, because an empty map
            // returns early above.
            logger.debug("Found ${result.size} external resources to add as children of tag resource: ${tagResource.resourceKey}")
            return result
        }

        private fun getResourceRelationshipsForTag(resources : List<Resource>, relatedDefRefs : Set<IExUnoResourceDefRef>,
                                                   filterFunction : (Resource) -> Boolean) : List<Resource>
        {
            // Each definition reference is resolved to its resource configuration, and that
            // configuration's resourceKey serves as the resource kind to match.
            val relatedKinds : Set<String> = relatedDefRefs
                    .map { ManagementPackConfiguration.findResourceConfigurationFromReference(it).resourceKey }
                    .toSet()

            // Kind membership is checked first, so the configured filter function only sees
            // resources of related kinds.
            return resources.asSequence()
                    .filter { relatedKinds.contains(it.resourceKind) }
                    .filter(filterFunction)
                    .toList()
        }
    }
}

/*
 * Converts a collection result into entries of a resource collection: resources first, then
 * metrics, events, relationships and errors, each passed to its own creator. createResources must
 * run before the other conversions, because it fills the uniqueId-to-ResourceKey map that metrics,
 * events and relationships use to find each entry. Resources with no mapping are skipped. Resource
 * types configured to be collapsed get no entry of their own; instead, the parent's children of
 * those types add their metrics and prefixed events to the parent's entry.
 */
package com.garterel.vrops.compiler.execution.conversion

import com.garterel.exuno.result.ICollectionResult
import com.garterel.exuno.result.IResource
import com.garterel.vrops.compiler.replaceEventsWithPrefixedEvents
import com.garterel.vrops.compiler.execution.CounterMetricCache
import com.garterel.vrops.compiler.execution.configuration.resources.ResourceConfiguration
import com.integrien.alive.common.adapter3.Logger
import com.integrien.alive.common.adapter3.ResourceKey
import com.integrien.alive.common.adapter3.config.ResourceConfig
import com.vmware.tvs.vrealize.adapter.core.data.Resource
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection
import com.vmware.vim25.ObjectContent
import com.vmware.vrops.logging.AdapterLoggerFactory

open class ResourceCreator(
        private val adapterLoggerFactory: AdapterLoggerFactory,
        private val resourceTypeToConfiguration: Map<String, ResourceConfiguration>,
        private val adapterKind: String,
        private val adapterInstanceResourceConfig: ResourceConfig
) : IResourceCreator {
    private val logger: Logger = adapterLoggerFactory.getLogger(javaClass)

    final override val resourceKeysCreator: IResourceKeysCreator = ResourceKeysCreator(resourceTypeToConfiguration, adapterKind)
    final override val metricKeysCreator: IMetricKeysCreator = MetricKeysCreator(resourceTypeToConfiguration)
    /**
     * Declared after metricKeysCreator because Kotlin initializes properties in declaration order,
     * and this creator needs the key creator at construction.
     */
    override val metricsCreator: IMetricsCreator = MetricsCreator(adapterLoggerFactory, adapterInstanceResourceConfig, metricKeysCreator)
    override val eventsCreator: IEventsCreator = EventsCreator(adapterInstanceResourceConfig)
    override val errorCreator: IErrorCreator = ErrorCreator(adapterInstanceResourceConfig)
    override val relationshipsCreator: IRelationshipsCreator = RelationshipsCreator
    /**
     * Keyed by the source resource's uniqueId. Entries are only added or overwritten, so mappings
     * from earlier createResources calls stay in place.
     */
    private val uniqueIdToResourceKey: MutableMap<String, ResourceKey> = mutableMapOf()

    override fun createResources(resourceCollection: ResourceCollection, iCollectionResult: ICollectionResult, vSphereClientResults: Map<String, List<ObjectContent>>) {
        val resources = iCollectionResult.getResources().mapNotNull {
            // Types with no configuration get a null here, so the resource is used unchanged and
            // is never filtered below.
            val resourceConfiguration = resourceTypeToConfiguration[it.getType()]

            //Apply any last configuration the resource might need
            val theResource = resourceConfiguration?.applyConfigurationToResource(adapterLoggerFactory, it, vSphereClientResults) ?: it

            //Determine if this resource need to be filtered because it's resource key ends with a collapseMetricsFromResource
            val resourceKey = resourceConfiguration?.resourceKey
            // True when the configured key ends with any type listed in any configuration's
            // collapseMetricsFromResources. For example, key "VmDisk" with "Disk" listed drops the
            // resource, so it gets neither an entry nor a mapping.
            val shouldFilterCollapsedIntoResource = resourceTypeToConfiguration.values.any { config ->
                config.collapseMetricsFromResources.any { collapsedResourceType ->
                    resourceKey?.endsWith(collapsedResourceType) ?: false
                }
            }
            if(shouldFilterCollapsedIntoResource) {
                return@mapNotNull null
            }

            val resource = createResource(theResource)
            // Maps the unconfigured resource's uniqueId, since later conversions look resources up
            // from the raw collection result.
            uniqueIdToResourceKey.set(it.uniqueId, resource.resourceKey)
            return@mapNotNull resource
        }

        // Added in one batch after all mapping and filtering is done.
        resourceCollection.addAll(resources)
    }

    private fun createResource(theResource: IResource): Resource {
        // The key is built from the configured resource, so configuration changes can affect the
        // key.
        val resourceKey = this.resourceKeysCreator.createKey(adapterInstanceResourceConfig, theResource)
        logger.debug("Creating new resource with key: [$resourceKey]")

        val resource = Resource(resourceKey)
        // The kind name is the resource kind that the key carries.
        resource.setResourceKindName(resourceKey.resourceKind)

        return resource
    }

    override fun convertMetrics(resourceCollection: ResourceCollection, iCollectionResult: ICollectionResult, counterMetricCache: CounterMetricCache?) {
        logger.debug("Filtering out instanced resources")

        // This check runs the other way from the one in createResources: a listed type "HostDisk"
        // excludes resources of type "Disk", because the listed name ends with the resource type.
        val filteredResources = iCollectionResult.getResources().filter {
            //filter out resources that should have their metrics collapsed into a parent object
            resourceTypeToConfiguration.values.none { config ->
                config.collapseMetricsFromResources.any { collapsedResourceType ->
                    collapsedResourceType.endsWith(it.getType())
                }
            }
        }

        filteredResources.forEach { resource ->
            logger.debug("converting metrics for resource ${resource.getName()}")
            val resourceKey = uniqueIdToResourceKey[resource.getUniqueId()] ?: return@forEach
            // A mapped key that is missing from the collection yields null, and the metrics are
            // silently dropped.
            resourceCollection.get(resourceKey)?.addAllData(this.metricsCreator.convert(resource, resourceKey, counterMetricCache))

            //Collapse any instances resource metrics into the parent
            val collapsedResourcesToCollapse = resourceTypeToConfiguration[resource.getType()]?.collapseMetricsFromResources ?: listOf()
            if(collapsedResourcesToCollapse.isNotEmpty()) {
                logger.debug("creating instanced resources for resource ${resource.getName()}")

                // Children of every listed collapsed type, concatenated in the listed order.
                val collapsedResources = collapsedResourcesToCollapse.flatMap {
                    iCollectionResult.getChildrenOf(resource.getUniqueId(), it)
                }
                collapsedResources.forEach { collapsedResource ->
                    logger.debug("creating instanced resource ${resource.getName()}")
                    // Child metrics are converted against the parent's key, so they merge into the
                    // parent's entry rather than forming their own.
                    resourceCollection.get(resourceKey)?.addAllData(this.metricsCreator.convert(collapsedResource, resourceKey, counterMetricCache))
                }
            }
        }
    }

    override fun convertEvents(resourceCollection: ResourceCollection, iCollectionResult: ICollectionResult) {
        // Events are not pre-filtered. Collapsed resources have no mapping, so the lookup below
        // skips them and only their parent reports their events.
        iCollectionResult.getResources().forEach { resource ->
            val resourceKey = uniqueIdToResourceKey[resource.getUniqueId()] ?: return@forEach
            resourceCollection.get(resourceKey)?.addAllEvents(this.eventsCreator.convert(resource))

            //Add instanced resource's events to its parent
            val collapsedResourcesToCollapse = resourceTypeToConfiguration[resource.getType()]?.collapseEventsFromResources ?: listOf()
            if(collapsedResourcesToCollapse.isNotEmpty()) {
                logger.debug("adding collapsed events to ${resource.getName()}")

                val collapsedResources = collapsedResourcesToCollapse.flatMap {
                    iCollectionResult.getChildrenOf(resource.getUniqueId(), it)
                }
                collapsedResources.forEach { collapsedResource ->
                    logger.debug("adding events from collapsed resource ${resource.getName()}")

                    // Children whose type has no configuration contribute no events, since the
                    // prefix comes from that configuration.
                    val configuration = resourceTypeToConfiguration[collapsedResource.getType()]
                    if (configuration != null) {
                        val collapsedResourceWithPrefixedEvents = collapsedResource.replaceEventsWithPrefixedEvents(configuration)
                        resourceCollection.get(resourceKey)?.addAllEvents(this.eventsCreator.convert(collapsedResourceWithPrefixedEvents))
                    }
                }
            }
        }
    }

    override fun convertRelationships(resourceCollection: ResourceCollection, iCollectionResult: ICollectionResult) {
        // Shares the same uniqueId map, so relationships only link resources that createResources
        // produced.
        relationshipsCreator.createRelationships(resourceCollection, iCollectionResult, uniqueIdToResourceKey)
    }

    override fun convertErrors(resourceCollection: ResourceCollection, iCollectionResult: ICollectionResult) {
        // Errors are built without the uniqueId map, so this step does not depend on
        // createResources having run.
        errorCreator.createErrors(resourceCollection, iCollectionResult)
    }
}

package com.garterel.vrops.compiler.execution

import com.garterel.exuno.defref.IExUnoResourceDefRef
import com.garterel.vrops.compiler.execution.configuration.IManagementPackConfiguration
import com.garterel.vrops.compiler.execution.configuration.resources.CustomResourceConfiguration
import com.garterel.vrops.compiler.execution.configuration.resources.TagResourceConfiguration
import com.garterel.vrops.compiler.execution.configuration.user.ResourceBasedLicensing
import com.integrien.alive.common.adapter3.MetricData
import com.integrien.alive.common.adapter3.MetricKey
import com.integrien.alive.common.adapter3.ResourceKey
import com.integrien.alive.common.adapter3.config.ResourceConfig
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig
import com.vmware.tvs.vrealize.adapter.core.collection.CollectionException
import com.vmware.tvs.vrealize.adapter.core.collection.live.LiveCollector
import com.vmware.tvs.vrealize.adapter.core.data.RelationshipCollection
import com.vmware.tvs.vrealize.adapter.core.data.RelationshipDeltas
import com.vmware.tvs.vrealize.adapter.core.data.Resource
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection
import com.vmware.tvs.vrealize.adapter.core.extensions.suiteapi.DtoClient
import com.vmware.tvs.vrealize.adapter.core.extensions.suiteapi.SuiteAPIClient
import com.vmware.vim25.ObjectContent
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger

internal open class AdapterLiveCollector(
    private val managementPackConfiguration: IManagementPackConfiguration,
    adapterInstanceResourceConfig: ResourceConfig,
    private val suiteAPIClient: SuiteAPIClient,
    private val collectionCount: AtomicInteger,
    private val counterMetricCache: CounterMetricCache
) : LiveCollector {

    private val adapterLoggerFactory = ManagementPackConstants.adapterLoggerFactory(adapterInstanceResourceConfig)

    private val logger = adapterLoggerFactory.getLogger(this::class.java)
    private val dataProviderConfigurations = managementPackConfiguration.dataProviderConfigurations.values
    private val tagResourceConfigurations = managementPackConfiguration.tagResourceConfigurations
    private val relationshipBasedCustomResourcesToAdd = mutableListOf<Resource>()
    private val customResourcesToRemove = mutableListOf<ResourceKey>()
    /**
     * These kinds are never passed to the not-existing callback: the adapter instance itself, the
     * licensing kind, and every tag and custom resource kind. Their presence does not come from a
     * data provider result.
     */
    private val exceptionsToNotExistingStatus: MutableSet<String> = mutableSetOf(
        adapterInstanceResourceConfig.resourceKind,
        "true_visibility_licensing"
    ).apply {
        // Grouping by kind and keeping the keys removes duplicate kinds. The set would have
        // ignored duplicates anyway.
        addAll(tagResourceConfigurations.groupBy { tagResourceConfiguration -> tagResourceConfiguration.resourceKind }.keys)
        addAll(managementPackConfiguration.customResourceConfigurations.map { customResourceConfiguration -> customResourceConfiguration.resourceKind })
    }

    companion object {
        /**
         * The resource id is unwrapped with !!, so an adapter instance config without an id throws
         * here.
         */
        fun getAdapterInstanceResourceIdentifier(adapterInstanceResourceConfig: ResourceConfig): ResourceIdentifierConfig =
            ResourceIdentifierConfig("adapter_instance_id", "${adapterInstanceResourceConfig.resourceId!!}", true)
    }

    private var externalRelationships = RelationshipDeltas()

    /**
     * Every configured operation starts with an empty result, so the map passed to data providers
     * and custom relationship logic has a key for each operation even before any run.
     */
    private val vSphereClientResults = managementPackConfiguration.vSphereClientConfiguration
        .identifierToOperation
        .map {
            it.key to emptyList<ObjectContent>()
        }.toMap()
        .toMutableMap()

    init {
        AdapterProperties.reload(adapterLoggerFactory, managementPackConfiguration)
    }

    /**
     * Collect the metrics for the given adapter instance and resources
     *
     * @return The resources with the collected metrics
     * @throws CollectionException If all data providers fail to collect
     */
    override fun getCurrentMetrics(
        adapterInstanceResourceConfig: ResourceConfig,
        monitoredResources: ResourceCollection
    ): ResourceCollection {
        logger.trace("Retrieving current metrics for adapter instance with key: ${adapterInstanceResourceConfig.resourceKey} - Collection counter: ${collectionCount.get()}")

        // Convert tag resources and add the missing ones
        TagResourceConfiguration.convertTagResourcesAndAddMissing(
            managementPackConfiguration.tagResourceConfigurations,
            adapterInstanceResourceConfig,
            monitoredResources,
            managementPackConfiguration.adapterKindString
        )

        // Reload properties file if it exists.
        AdapterProperties.reload(adapterLoggerFactory, managementPackConfiguration)

        // Run all vSphereClient operations and cache results
        runVSphereClientOperations(
            adapterInstanceResourceConfig,
            shouldCollectExternalRelationships(CallSite.GetCurrentMetrics)
        )

        val result = ResourceCollection()
        val failureMessages = mutableListOf<String>()

        // Collect data from data providers and fail only when all of them fail.
        dataProviderConfigurations.forEach {
            try {
                result.addAll(
                    it.runCollection(
                        adapterInstanceResourceConfig,
                        collectionCount,
                        counterMetricCache,
                        vSphereClientResults,
                        monitoredResources,
                        suiteAPIClient
                    )
                )
            } catch (exception: Exception) {
                logger.debug("Encountered a failure when collecting data: ${exception.message}", exception)
                // The message is stored as a string template, so a null localized message becomes
                // the text "null" and is still counted as a failure.
                failureMessages.add("${exception.localizedMessage}")
            }
        }

        // Zero providers also lands here, since 0 == 0, and then takes the multi-provider branch,
        // throwing a CollectionException that reports 0 data providers. With one or more
        // providers, a single success is enough to carry on.
        if (failureMessages.size == dataProviderConfigurations.size) {
            // all of the data providers failed to collect
            if (dataProviderConfigurations.size == 1) {
                // single data provider failure
                throw CollectionException("Unable to successfully collect. ${failureMessages.first()}")
            } else {
                // multiple data providers failed
                throw CollectionException("Unable to successfully collect from ${failureMessages.size} data providers. ${failureMessages.joinToString(separator = " ")}")
            }
        }

        // Add relationships between resources of different data providers
        managementPackConfiguration.interDataProviderRelationshipConfigurations.relationships.forEach { relationshipConfiguration ->
            relationshipConfiguration.addRelationship(result)
        }

        // Ensure the adapter instance resource exists in the monitored resources
        ensureAdapterInstanceResourceExists(adapterInstanceResourceConfig, monitoredResources)

        // Process custom resources for the current collection
        CustomResourceConfiguration.currentMetricsProcessingOfCustomResources(
            adapterLoggerFactory,
            managementPackConfiguration.customResourceConfigurations,
            adapterInstanceResourceConfig,
            monitoredResources,
            result,
            relationshipBasedCustomResourcesToAdd,
            customResourcesToRemove
        )
        // Reset the Resources to add and remove
        relationshipBasedCustomResourcesToAdd.clear()
        customResourcesToRemove.clear()

        // Run the not-existing logic for the previously monitored resources
        processNotExistingResources(adapterInstanceResourceConfig, monitoredResources, result)

        // every 10 collections
        if (collectionCount.get() % 10 == 0) {
            // Purge old values from the counter metric cache
            counterMetricCache.purgeOldValues(96)
        }

        // The result is merged into the previous collection, and that merged collection is what
        // this method returns and later receives as monitoredResources.
        monitoredResources.addAllWithoutRelatives(result.resources)

        // Calculate and add license count
        managementPackConfiguration.licensingConfiguration?.let { licensing ->
            val individualLicensing = licensing.individual
            if (individualLicensing is ResourceBasedLicensing) {
                // Use the data provider definition references to calculate number of instances of each resource.
                // Summation of instances is the licensable resource count
                val resourceCount = calculateLicensableResourceCount(
                    resourceBasedLicensing = individualLicensing,
                    monitoredResources = monitoredResources
                )
                // The count is a Double made by summing per-kind sizes. For example, 3 resources
                // of one listed kind plus 5 of another gives 8.0.
                val metricData = MetricData(
                    MetricKey.parseMetricKey("Details|licensable_resource_count"),
                    Date().time,
                    resourceCount
                )

                // Begin logic to add metric
                val licensingResource = monitoredResources
                    .getResourcesOfKind(adapterInstanceResourceConfig.resourceKind)
                    .firstOrNull()
                // If no resource of the adapter instance kind exists, the metric is silently
                // dropped. Normally ensureAdapterInstanceResourceExists above has added one.
                licensingResource?.addData(metricData)
            }
        }

        // execute the custom live collector logic if it exists
        managementPackConfiguration.customLiveCollectorLogic.invoke(adapterInstanceResourceConfig, monitoredResources)

        // The counter is incremented only on success. A thrown CollectionException leaves it
        // unchanged, so the next call sees the same count.
        collectionCount.incrementAndGet()
        return monitoredResources
    }

    /**
     * Runs all operations in [vSphereClientConfiguration].
     *
     * Evaluates if [vSphereClientResults] should be overwritten depending on the configurations of the operation.
     *
     * @param adapterInstanceResourceConfig The configuration of the adapter instance
     * @param shouldCollectExternalRelationships A boolean indicating if external relationships should be collected.
     */
    private fun runVSphereClientOperations(
        adapterInstanceResourceConfig: ResourceConfig,
        shouldCollectExternalRelationships: Boolean
    ) {
        val results = managementPackConfiguration.vSphereClientConfiguration.runOperations(
            adapterInstanceResourceConfig,
            collectionCount.get(),
            shouldCollectExternalRelationships
        )

        results.forEach {
            val operationIdentifier = it.key
            val result = it.value

            val operationConfiguration =
                managementPackConfiguration.vSphereClientConfiguration.identifierToOperation[operationIdentifier]!!

            // An empty result replaces the cache only when the operation allows it. Otherwise the
            // last non-empty result is kept for the following cycles.
            if (operationConfiguration.overwriteCacheIfEmpty || result.isNotEmpty()) {
                vSphereClientResults[operationIdentifier] = result
            } else {
                logger.debug("Not overwriting cached result for vSphereClient operation with unique identifier: $operationIdentifier")
            }
        }
    }

    /**
     * Events are not collected; returns the monitored resources unchanged
     */
    override fun getEvents(
        adapterInstanceResource: ResourceConfig,
        monitoredResources: ResourceCollection
    ): ResourceCollection {
        return monitoredResources
    }

    /**
     * @return True if relationships should always be updated, false if they should only be updated when a resource changes
     */
    override fun shouldForceUpdateRelationships(): Boolean = true

    /**
     * Retrieve relationships for the given adapter instance and resources
     *
     * @return The resources with relationships
     */
    override fun getRelationships(
        adapterInstanceResourceConfig: ResourceConfig,
        monitoredResources: ResourceCollection
    ): ResourceCollection {
        logger.trace("Retrieving relationships for adapter instance with key: ${adapterInstanceResourceConfig.resourceKey} - Collection counter: ${collectionCount.get()}")

        // add relationship dependent resources specified in relationships
        val newResources = CustomResourceConfiguration.addMissingRelationshipDependentResources(
            logger,
            managementPackConfiguration.customResourceConfigurations,
            monitoredResources,
            adapterInstanceResourceConfig
        )

        if (shouldCollectExternalRelationships(CallSite.GetRelationships)) {
            logger.trace("Attempting to retrieve external relationships")
            addExternalRelationships(monitoredResources)
        } else {
            logger.trace("Not attempting to retrieve external relationships")
        }

        // add external relationships
        externalRelationships.newRelationships
            .forEach {
                // A Resource is built for both ends of each new relationship and added with the
                // parent link, so the relationship is reported even if neither end was monitored
                // before.
                val parentResource = Resource(it.parent)
                val childResource = Resource(it.child)
                childResource.addParent(parentResource)
                monitoredResources.addAll(listOf(parentResource, childResource))
            }

        // add relationships to TagResource
        TagResourceConfiguration.addRelationshipsToTagResources(
            adapterLoggerFactory,
            tagResourceConfigurations,
            monitoredResources
        )

        // process CustomResources
        CustomResourceConfiguration.processCustomResources(
            adapterLoggerFactory,
            managementPackConfiguration.customResourceConfigurations,
            monitoredResources,
            newResources,
            collectionCount.get(),
            DtoClient(adapterLoggerFactory, suiteAPIClient.client),
            customResourcesToRemove,
            relationshipBasedCustomResourcesToAdd
        )

        managementPackConfiguration.customRelationshipLogic.invoke(
            suiteAPIClient,
            adapterInstanceResourceConfig,
            monitoredResources,
            vSphereClientResults
        )

        return monitoredResources
    }

    private sealed class CallSite {
        object GetCurrentMetrics : CallSite()
        object GetRelationships : CallSite()
    }

    private fun shouldCollectExternalRelationships(callSite: CallSite): Boolean {
        // Reloading here picks up a changed interval before each decision, even though
        // getCurrentMetrics has already reloaded once this cycle.
        val configuredSyncInterval = try {
            AdapterProperties.reload(adapterLoggerFactory, managementPackConfiguration)
            AdapterProperties.instance?.relationshipSyncInterval
        } catch (e: IllegalArgumentException) {
            logger.info("No properties file found; using default values.")
            null
        }

        // Ten is used when the properties reload throws IllegalArgumentException or no interval is
        // set. Zero would make the modulo below throw ArithmeticException.
        val relationshipSyncInterval: Int = configuredSyncInterval ?: 10

        // getCurrentMetrics increments the counter only after it returns, so while it runs the
        // count is one behind the value getRelationships will see later in the same cycle. The +1
        // lines both call sites up on that later value.
        val collectionCounterWhenRelationshipsAreCalculated =
            collectionCount.get() + if (callSite == CallSite.GetCurrentMetrics) 1 else 0

        // Tricky logic here to consider that relationships on the first collection are not set.
        // Calculate when the first get relationships will be called.
        val isFirstRelationshipCalculation: Boolean = collectionCounterWhenRelationshipsAreCalculated == 2
        val shouldCollectBecauseOfSyncInterval: Boolean =
            (collectionCounterWhenRelationshipsAreCalculated % relationshipSyncInterval) == 0
        // A counter of 0 never collects. Both call sites share the same adjusted counter, so they
        // agree on which cycle collects.
        return (collectionCount.get() != 0
            && (isFirstRelationshipCalculation || shouldCollectBecauseOfSyncInterval))
    }

    private fun addExternalRelationships(monitoredResources: ResourceCollection) {
        // A snapshot of the relationships is taken before the providers add external ones. The
        // second setRelationships call then yields the deltas against that snapshot.
        val relationshipSnapshot = RelationshipCollection().apply {
            setRelationships(monitoredResources)
        }

        dataProviderConfigurations.forEach {
            it.externalRelationshipCollection.createRelationships(
                adapterLoggerFactory,
                suiteAPIClient,
                monitoredResources
            )
        }

        managementPackConfiguration.customResourceConfigurations
            .filter { it.externalRelationships.isNotEmpty() }
            .forEach {
                it.externalRelationshipCollection.createRelationships(
                    adapterLoggerFactory,
                    suiteAPIClient,
                    monitoredResources
                )
            }

        // The deltas replace the previous ones. On cycles that skip collection, the last deltas
        // are kept and their new relationships are added again in getRelationships.
        externalRelationships = relationshipSnapshot.setRelationships(monitoredResources)
    }

    private fun ensureAdapterInstanceResourceExists(
        adapterInstanceResourceConfig: ResourceConfig,
        monitoredResources: ResourceCollection
    ) {
        // Only the kind is checked, not the key, so any existing resource of that kind prevents
        // adding one.
        val adapterInstanceResource: Resource? = monitoredResources
            .getResourcesOfKind(adapterInstanceResourceConfig.resourceKind)
            .firstOrNull()
        if (adapterInstanceResource == null) {
            monitoredResources.add(Resource(adapterInstanceResourceConfig))
        }
    }

    private fun processNotExistingResources(
        adapterInstanceResourceConfig: ResourceConfig,
        previousCollection: ResourceCollection,
        currentCollection: ResourceCollection
    ) {
        // call the user provided not-existing callback for every previous resource whose kind is not excepted
        previousCollection
            .filterNot { resource -> exceptionsToNotExistingStatus.contains(resource.resourceKind) }
            .forEach { resource ->
                managementPackConfiguration.resourceNotExistingLogic.invoke(
                    resource,
                    previousCollection,
                    currentCollection,
                    adapterInstanceResourceConfig,
                    suiteAPIClient
                )
            }
    }

    /**
     * calculates the number of licensable resources by summing the monitored resources
     * of each licensable resource type.
     */
    private fun calculateLicensableResourceCount(
        resourceBasedLicensing: ResourceBasedLicensing,
        monitoredResources: ResourceCollection
    ): Double {
        return resourceBasedLicensing.licensableResourceDefRefs
            .fold(0.0 as Double) { acc: Double, definitionRef: IExUnoResourceDefRef ->
                // Count the number of resources for each of the listed resource type references
                val resourceType = definitionRef.type

                // Get the resource config for the resource type reference
                val dataProviderConfiguration =
                    managementPackConfiguration.dataProviderConfigurations[definitionRef.dataCollector.type]
                val resourceConfig = dataProviderConfiguration?.resourceTypeToConfiguration?.get(resourceType)

                // Calculation of count for this resource type reference.
                acc + if (resourceConfig != null) {
                    monitoredResources.getResourcesOfKind(resourceConfig.resourceKey).size.toDouble()
                } else {
                    0.0
                }
            }
    }
}

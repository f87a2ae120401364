/*
 * Decides, for each custom resource kind that no data provider reports, whether its instances
 * should exist, what they are related to and which aggregate metrics they carry. Each
 * configuration holds one or more existence criteria sets, and a resource passes when every
 * criterion in at least one set holds. addMissingRelationshipDependentResources creates a
 * temporary instance for each relationship-dependent kind that has none and links it to local
 * relatives. processCustomResources then checks the criteria, filling the shared
 * customResourcesToRemove and relationshipBasedCustomResourcesToAdd lists and removing the
 * temporary instances again. A later currentMetricsProcessingOfCustomResources call applies those
 * two lists, adds always-present instances, relinks relatives and computes aggregate metrics.
 */
package com.garterel.vrops.compiler.execution.configuration.resources

import com.garterel.exuno.common.ExUnoCategory
import com.garterel.exuno.common.ExUnoDataType
import com.garterel.exuno.common.ExUnoUnit
import com.garterel.exuno.defref.IExUnoResourceDefRef
import com.garterel.vrops.compiler.execution.AdapterLiveCollector
import com.garterel.vrops.compiler.execution.ManagementPackConstants
import com.garterel.vrops.compiler.execution.configuration.ManagementPackConfiguration
import com.garterel.vrops.compiler.execution.configuration.relationships.ExternalRelationship
import com.integrien.alive.common.adapter3.Logger
import com.integrien.alive.common.adapter3.MetricKey
import com.integrien.alive.common.adapter3.ResourceKey
import com.integrien.alive.common.adapter3.config.ResourceConfig
import com.vmware.ops.api.model.resource.ResourceDto
import com.vmware.tvs.vrealize.adapter.core.data.Resource
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection
import com.vmware.tvs.vrealize.adapter.core.extensions.relationships.ExternalRelationshipCollection
import com.vmware.tvs.vrealize.adapter.core.extensions.suiteapi.DtoClient
import com.vmware.vrops.logging.AdapterLoggerFactory
import java.util.Objects

/**
 * Configuration of one custom resource kind; two configurations are equal when their resourceKind
 * matches ignoring case, so a Set keeps only one configuration per kind whatever its other fields.
 */
class CustomResourceConfiguration internal constructor(
    override val resourceName: String,
    override val resourceKind: String,
    override val resourceKindLabel: String,
    override val childFilterFunction: (Resource) -> Boolean,
    override val parentFilterFunction: (Resource) -> Boolean,
    override val relatedChildKinds: Set<IExUnoResourceDefRef>,
    override val relatedParentKinds: Set<IExUnoResourceDefRef>,
    val childKindKeys: Set<String>,
    val parentKindKeys: Set<String>,
    val externalRelationships: Set<ExternalRelationship>,
    val existenceCriteriaSets: List<Set<ExistenceCriteria>>,
    val superMetrics: Set<SuperMetric>,
    val aggregateMetricConfigurations: Set<AggregateMetricConfiguration>
) : INonDataProviderResourceConfiguration {
    /**
     * True when any criterion in any set is a HasRelationshipChain, even one made only of internal
     * entries; processCustomResources uses it to delay checks of existing instances until after
     * the second collection.
     */
    val reliesOnExternalRelationships = existenceCriteriaSets.any { it.any { it is ExistenceCriteria.HasRelationshipChain } }
    /**
     * Builds a new collection on every read, so callers that read it twice get two separate
     * objects.
     */
    val externalRelationshipCollection: ExternalRelationshipCollection
        get() {
            val externalRelationshipCollection = ExternalRelationshipCollection()
            externalRelationships.forEach {
                ExternalRelationship.addToExternalRelationshipCollection(it, resourceKind, externalRelationshipCollection)
            }
            return externalRelationshipCollection
        }

    /**
     * Compares kinds without case, so "MyKind" and "mykind" are equal; hashCode lowercases the
     * kind so equal configurations also hash alike.
     */
    override fun equals(other: Any?) = other != null && other is CustomResourceConfiguration && resourceKind.equals(other.resourceKind, true)
    override fun hashCode() = resourceKind.lowercase().hashCode()

    /**
     * Super metric definition whose identity is only its metricType and the contents of its group
     * array; label, formula, data type and unit are left out of equals and hashCode.
     */
    data class SuperMetric(
        val metricType: String,
        val metricLabel: String,
        val metricGroupArray: Array<String>,
        val formula: String,
        val dataType: ExUnoDataType,
        val unit: ExUnoUnit
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as SuperMetric

            if (metricType != other.metricType) return false
            // contentEquals is needed because arrays compare by identity by default, so two equal
            // group arrays would otherwise differ.
            if (!metricGroupArray.contentEquals(other.metricGroupArray)) return false

            return true
        }

        // Uses the same two fields as equals, with contentHashCode for the array, so equal super
        // metrics hash alike.
        override fun hashCode(): Int {
            var result = metricType.hashCode()
            result = 31 * result + metricGroupArray.contentHashCode()
            return result
        }
    }

    /**
     * Ordered list of hops; each entry is matched against the relatives found for the entry before
     * it, starting from the resource being checked.
     */
    class RelationshipChain(
        vararg val entries: Entry
    ) {
        /**
         * Renders each entry through its own toString and joins them with arrows, used in
         * descriptions and debug logs.
         */
        override fun toString() = entries.joinToString(" -> ")

        sealed class Entry {
            // Hop to a resource of another adapter; equality ignores case on both the adapter kind
            // and the resource kind, and hashCode lowercases both to stay consistent with it.
            data class External(val externalKind: ExternalKind) : Entry() {
                override fun equals(other: Any?) =
                    other != null && other is External && other.externalKind.adapterKind.equals(
                        externalKind.adapterKind,
                        true
                    ) && other.externalKind.resourceKind.equals(externalKind.resourceKind, true)

                override fun hashCode() = Objects.hash(externalKind.adapterKind.lowercase(), externalKind.resourceKind.lowercase())

                override fun toString() = "[adapter kind: ${externalKind.adapterKind}, resource kind: ${externalKind.resourceKind}]"
            }

            // Hop to a resource kind of this pack; equality ignores case on the collector type and
            // the resource type, and hashCode lowercases both.
            data class Internal(val resourceRef: IExUnoResourceDefRef) : Entry() {
                override fun equals(other: Any?) =
                    other != null && other is Internal && other.resourceRef.dataCollector.type.equals(
                        resourceRef.dataCollector.type,
                        true
                    ) && other.resourceRef.type.equals(resourceRef.type, true)

                override fun hashCode() = Objects.hash(resourceRef.dataCollector.type.lowercase(), resourceRef.type.lowercase())

                override fun toString() = "[collector type: ${resourceRef.dataCollector.type}, resource type: ${resourceRef.type}]"
            }
        }
    }

    /**
     * One condition on a resource; a configuration's criteria sets are combined as any-of-sets,
     * each set as all-of-criteria, in meetsCriteriaSet.
     */
    sealed class ExistenceCriteria {
        abstract val description: String

        /** A function that will provide a boolean for whether the resource should exist or not */
        abstract val existenceFunction: (Logger, DtoClient, Resource) -> Boolean

        /** Criteria that is always fulfilled */
        class AlwaysReturn() : ExistenceCriteria() {
            override val description = "that will always return"
            /**
             * Ignores all three arguments; configurations holding this criterion are handled by
             * addCustomResourcesThatAlwaysReturn and skipped by
             * addMissingRelationshipDependentResources.
             */
            override val existenceFunction: (Logger, DtoClient, Resource) -> Boolean = { _, _, _ -> true }
        }

        /** Criteria fulfilled when the resource has the given chain of relationships to other resources */
        class HasRelationshipChain private constructor(
            internal val relationshipChain: RelationshipChain
        ) : ExistenceCriteria() {
            companion object {
                /**
                 * Number of External entries allowed in a row; an Internal entry resets the count,
                 * so Internal, External, External, Internal, External, External is allowed.
                 */
                const val MAXIMUM_SEQUENTIAL_EXTERNAL_RELATIONSHIPS = 2

                /**
                 * Returns the resources that match one chain entry, starting from the current
                 * working set; the result may hold the same resource more than once, as duplicates
                 * are not removed.
                 */
                private fun findRelativesMatchingEntry(
                    logger: Logger,
                    dtoClient: DtoClient,
                    sequentialExternalRelationships: Int,
                    entry: RelationshipChain.Entry,
                    resources: Collection<Resource>
                ): Collection<Resource> {
                    val relatives = ArrayList<Resource>()

                    // A second consecutive external hop cannot be followed through the parents and
                    // children held on the Resource, so this branch asks the DtoClient for each
                    // resource's relationships instead. The counter only reaches 2 here, because a
                    // third consecutive external entry fails the chain and is skipped before this call.
                    if (sequentialExternalRelationships == MAXIMUM_SEQUENTIAL_EXTERNAL_RELATIONSHIPS &&
                        entry is RelationshipChain.Entry.External
                    ) {
                        // Keeps one resource per resourceKey so each distinct resource costs only
                        // one relationship lookup; a missing DTO is fetched through the client
                        // first, and only the first matching relationship per resource is wrapped
                        // into a new Resource.
                        resources.groupBy { it.resourceKey }
                            .values
                            .map { it.first() }
                            .forEach { resource ->
                                val other =
                                    checkResourceDtoForRelationship(
                                        logger,
                                        dtoClient,
                                        resource.resourceDto ?: dtoClient.getDto(resource),
                                        entry.externalKind
                                    )

                                if (other != null) {
                                    relatives.add(Resource(other))
                                }
                            }
                    } else {
                        //Finding internal resources, or an external resource on the first sequential link, does not require resource DTOs
                        val (adapterKind, resourceKind) = when (entry) {
                            is RelationshipChain.Entry.External -> Pair(entry.externalKind.adapterKind, entry.externalKind.resourceKind)
                            is RelationshipChain.Entry.Internal -> Pair(
                                ManagementPackConstants.adapterKindString(),
                                ManagementPackConfiguration.findResourceConfigurationFromReference(entry.resourceRef).resourceKey
                            )
                        }

                        // Relatives are searched among both parents and children, so the direction
                        // of the relationship does not matter; a resource that is both parent and
                        // child of the working set is added twice.
                        relatives.addAll(
                            resources.flatMap {
                                // Internal entries match on this pack's adapter kind and the
                                // resource key of the configuration found for the reference.
                                it.parents.filter {
                                    it.adapterKind.equals(
                                        adapterKind,
                                        true
                                    ) && it.resourceKind.equals(resourceKind, true)
                                }
                            }
                        )
                        relatives.addAll(
                            resources.flatMap {
                                it.children.filter {
                                    it.adapterKind.equals(
                                        adapterKind,
                                        true
                                    ) && it.resourceKind.equals(resourceKind, true)
                                }
                            }
                        )
                    }
                    return relatives
                }

                /**
                 * Asks the client for all resources related to the DTO and returns the first one
                 * whose adapter kind key and resource kind key match the wanted external kind
                 * ignoring case, or null when none match.
                 */
                private fun checkResourceDtoForRelationship(
                    logger: Logger,
                    dtoClient: DtoClient,
                    resourceDto: ResourceDto?,
                    relativeOfExternalKind: ExternalKind
                ): ResourceDto? {
                    val relationships = dtoClient.getRelationships(resourceDto)

                    // A null DTO is logged as the text "null" instead of a key.
                    logger.trace("The following ${relationships.size} resources are related to resource with key: ${resourceDto?.resourceKey ?: "null"}")
                    relationships.forEach { logger.trace("  resource: ${it.resourceKey}") }

                    return relationships.firstOrNull {
                        it.resourceKey.adapterKindKey.equals(
                            relativeOfExternalKind.adapterKind,
                            true
                        ) && it.resourceKey.resourceKindKey.equals(
                            relativeOfExternalKind.resourceKind,
                            true
                        )
                    }
                }
            }

            /**
             * Builds a chain made only of internal hops, in the given order.
             */
            constructor(vararg resourceReferences: IExUnoResourceDefRef) : this(
                RelationshipChain(*resourceReferences.map { RelationshipChain.Entry.Internal(it) }
                    .toTypedArray())
            )

            /**
             * Builds a chain made only of external hops, in the given order.
             */
            constructor(vararg externalKinds: ExternalKind) : this(
                RelationshipChain(*externalKinds.map { RelationshipChain.Entry.External(it) }.toTypedArray())
            )

            /**
             * Builds a mixed chain; arguments that are neither IExUnoResourceDefRef nor
             * ExternalKind yield null and are dropped by mapNotNull, so they add no entry.
             */
            constructor(vararg anything: Any) : this(
                RelationshipChain(*anything.mapNotNull {
                    when (it) {
                        is IExUnoResourceDefRef -> RelationshipChain.Entry.Internal(it)
                        is ExternalKind -> RelationshipChain.Entry.External(it)
                        else -> null
                    }
                }.toTypedArray())
            )

            /**
             * Built on first read, since it renders the whole chain.
             */
            override val description by lazy { "that will exist if the following chain is present: $relationshipChain" }
            /**
             * Walks the chain from the given resource, replacing the working set with each entry's
             * matches; for example with entries A, X, Y, where A is internal and X and Y are
             * external, the counter goes 0, 1, 2, so Y is looked up through the DtoClient.
             */
            override val existenceFunction: (Logger, DtoClient, Resource) -> Boolean =
                { logger: Logger, dtoClient: DtoClient, resource: Resource ->
                    val workingResources = arrayListOf(resource)
                    var chainIsValid = true
                    var sequentialExternalRelationships = 0

                    relationshipChain.entries.forEachIndexed { index: Int, entry: RelationshipChain.Entry ->
                        if (entry is RelationshipChain.Entry.External) {
                            // Pre-increment means a third External in a row gives 3, which exceeds
                            // 2 and fails the chain.
                            if (++sequentialExternalRelationships > MAXIMUM_SEQUENTIAL_EXTERNAL_RELATIONSHIPS) {
                                logger.warn("The maximum sequential external relationships in a RelationshipChain is $MAXIMUM_SEQUENTIAL_EXTERNAL_RELATIONSHIPS")
                                chainIsValid = false
                                // Returns only from this entry's lambda; later entries are still
                                // evaluated against the unchanged working set, but the result
                                // stays false.
                                return@forEachIndexed
                            }
                        } else {
                            // Any internal hop restarts the count of consecutive external hops.
                            sequentialExternalRelationships = 0
                        }

                        val matches =
                            findRelativesMatchingEntry(
                                logger,
                                dtoClient,
                                sequentialExternalRelationships,
                                entry,
                                workingResources
                            )

                        // An empty match marks the chain failed but keeps the previous working
                        // set, so later entries are searched from the last non-empty set while the
                        // result stays false.
                        if (matches.isEmpty()) {
                            logger.debug("Relationship chain $relationshipChain failed to exist at entry ${index + 1}, $entry")
                            chainIsValid = false
                        } else {
                            // matches is a separate list built by the lookup, so clearing the
                            // working set first does not empty it.
                            workingResources.clear()
                            workingResources.addAll(matches)
                        }
                    }
                    chainIsValid
                }
        }
    }

    /**
     * Adapter and resource kind of an external resource; its own data-class equality is
     * case-sensitive, unlike the equality of Entry.External that wraps it.
     */
    data class ExternalKind(val adapterKind: String, val resourceKind: String)

    /**
     *
     * @property metricType The metric type
     * @property metricLabel The metric label
     * @property metricGroupArray The metric group array
     * @property dataType The data type for the metric
     * @property units The units for the metric
     * @property operation The operation to perform when determining the metric's value
     * @property resourceKindToMetricKeyString A map of resource kinds to metric key strings. The resource kinds are the names of the child resource kinds, and the values are metric key strings that
     * will be used to parse the metric key to obtain data for for the resources of that resource kind.
     * @property isKPI Whether the metric will be configured as a KPI
     * @property category The category of the metric
     */
    data class AggregateMetricConfiguration(
        val metricType: String,
        val metricLabel: String,
        val metricGroupArray: List<String>,
        val dataType: ExUnoDataType,
        val units: ExUnoUnit,
        val operation: Operation,
        val resourceKindToMetricKeyString: Map<String, Set<String>>,
        val isKPI: Boolean,
        val category: ExUnoCategory,
        val enumValues: Set<String> = setOf(),
        val listDelimiter: String? = null
    ) {
        /**
         * Collects values from children whose kind is a key of resourceKindToMetricKeyString,
         * reading each listed metric key and dropping null values; for example child values 10 and
         * 30 with Average give 20, stored under "group1|group2|type" for groups group1 and group2.
         */
        fun calculateAndAdd(logger: Logger, customResource: Resource) {
            val logMessagePrefix = "${customResource.resourceKey} - aggregate metric $metricType - "

            val metricDataValues = customResource.children
                .filter { it.resourceKind in resourceKindToMetricKeyString }
                .flatMap { configuredResource ->
                    resourceKindToMetricKeyString[configuredResource.resourceKind]
                        ?.asSequence()
                        ?.map { configuredResource.getData(MetricKey.parseMetricKey(it)) }
                        ?.flatten()
                        ?: emptySequence()
                }.mapNotNull { it.value }

            // Returning here keeps an empty list away from operation.calculate, where Maximum and
            // Minimum would otherwise fail on their non-null assertions.
            if (metricDataValues.isEmpty()) {
                logger.warn("${logMessagePrefix}No children were found with required metrics")
                return
            }

            // The list is never empty here, so Average cannot produce NaN from an empty list; a
            // NaN can still come from NaN values in the collected data.
            val value = operation.calculate(metricDataValues)
            logger.debug("${logMessagePrefix}Calculated value is: $value")

            // A NaN result is only logged above and not stored as metric data.
            if (value.isNaN()) {
                return
            }

            // The metric key is the group names and the metric type joined with pipes; with no
            // groups the key starts with a pipe, as in "|type".
            customResource.addData(
                "${metricGroupArray.joinToString("|")}|$metricType",
                value
            )
        }

        /**
         * Reduction applied to all collected child values of one aggregate metric.
         */
        sealed class Operation {
            abstract fun calculate(values: List<Double>): Double

            object Average : Operation() {
                override fun calculate(values: List<Double>): Double = values.average()
            }

            object Maximum : Operation() {
                /**
                 * The non-null assertion depends on calculateAndAdd returning early for an empty
                 * list.
                 */
                override fun calculate(values: List<Double>): Double = values.maxOrNull()!!
            }

            object Minimum : Operation() {
                override fun calculate(values: List<Double>): Double = values.minOrNull()!!
            }

            object Sum : Operation() {
                override fun calculate(values: List<Double>): Double = values.sum()
            }
        }
    }

    companion object {
        /**
         * Runs the steps in an order the later steps depend on: resources must be present before
         * relatives are linked to them, and aggregate metrics read children that the linking step
         * has just added.
         */
        fun currentMetricsProcessingOfCustomResources(
            adapterLoggerFactory: AdapterLoggerFactory,
            customResourceConfigurations: Set<CustomResourceConfiguration>,
            adapterInstanceResourceConfig: ResourceConfig,
            resourceKnownToPlatform: ResourceCollection,
            latestResourcesFromDataProviders: ResourceCollection,
            relationshipBasedCustomResourcesToAdd: List<Resource>,
            customResourcesToRemove: List<ResourceKey>
            ) {
            // The logger is named after the companion object's class.
            val logger = adapterLoggerFactory.getLogger(this::class.java)

            // Gather up and add all the resources that should always exist
            addCustomResourcesThatAlwaysReturn(
                logger,
                customResourceConfigurations,
                resourceKnownToPlatform,
                adapterInstanceResourceConfig
            )

            // Applies the additions and removals that processCustomResources queued in the two
            // lists.
            processRelationshipBasedCustomResources(
                logger,
                resourceKnownToPlatform,
                relationshipBasedCustomResourcesToAdd,
                customResourcesToRemove
            )

            // Add local relationships to any relevant custom resources
            addLocalRelationshipsToCustomResources(
                logger,
                customResourceConfigurations,
                resourceKnownToPlatform,
                latestResourcesFromDataProviders
            )

            // Runs last so each aggregate sees the children linked in the step before.
            addAggregateMetricsToCustomResources(logger, customResourceConfigurations, resourceKnownToPlatform)
        }

        /**
         * For configurations with an AlwaysReturn criterion in any set, adds a single instance
         * when the collection has none of that kind, keyed by the configured name and kind and the
         * adapter instance's adapter kind and identifier.
         */
        private fun addCustomResourcesThatAlwaysReturn(
            logger: Logger,
            customResourceConfigurations: Set<CustomResourceConfiguration>,
            monitoredResources: ResourceCollection,
            adapterInstanceResourceConfig: ResourceConfig
        ) {
            customResourceConfigurations
                .filter { it.existenceCriteriaSets.any { it.any { it is ExistenceCriteria.AlwaysReturn } } }
                .forEach {
                    val instancesOfCustomKind =
                        monitoredResources
                            .getResourcesOfKind(it.resourceKind)

                    if (instancesOfCustomKind.isEmpty()) {
                        logger.trace("Adding custom resource of kind ${it.resourceKind}")

                        // addReplace is used, so an entry with the same key is replaced rather
                        // than duplicated.
                        monitoredResources.addReplace(
                            Resource(
                                ResourceKey(
                                    it.resourceName,
                                    it.resourceKind,
                                    adapterInstanceResourceConfig.adapterKind,
                                    listOf(AdapterLiveCollector.getAdapterInstanceResourceIdentifier(adapterInstanceResourceConfig))
                                )
                            )
                        )
                    }
                }
        }

        /**
         * Adds every queued resource, then marks each resource listed for removal as not existing;
         * keys not found in the collection are skipped.
         */
        private fun processRelationshipBasedCustomResources(
            logger: Logger,
            monitoredResources: ResourceCollection,
            relationshipBasedCustomResourcesToAdd: List<Resource>,
            customResourcesToRemove: List<ResourceKey>
        ) {
            monitoredResources.addAll(relationshipBasedCustomResourcesToAdd)

            customResourcesToRemove.forEach { key ->
                val customResource = monitoredResources[key]

                customResource?.let {
                    logger.trace("Setting custom resource with id ${it.resourceId} and key $key to a not existing state")
                    it.setNotExisting()
                }
            }
        }

        /**
         * For every configured kind, links each of its instances in containsResources to the
         * matching resources found in containsLatestMetrics.
         */
        private fun addLocalRelationshipsToCustomResources(
            logger: Logger,
            customResourceConfigurations: Set<CustomResourceConfiguration>,
            containsResources: ResourceCollection,
            containsLatestMetrics: ResourceCollection
        ) {
            customResourceConfigurations.forEach { customResourceConfiguration ->
                containsResources.getResourcesOfKind(customResourceConfiguration.resourceKind)
                    .forEach { customResource ->
                        addLocalRelationshipsToCustomResource(
                            logger,
                            customResourceConfiguration,
                            customResource,
                            containsLatestMetrics
                        )
                    }
            }
        }

        /**
         * Computes every aggregate metric of every configuration on each instance of that
         * configuration's kind.
         */
        private fun addAggregateMetricsToCustomResources(
            logger: Logger,
            customResourceConfigurations: Set<CustomResourceConfiguration>,
            resourceCollection: ResourceCollection
        ) {
            customResourceConfigurations.forEach { crConfig ->
                resourceCollection.getResourcesOfKind(crConfig.resourceKind).forEach { crInstance ->
                    crConfig.aggregateMetricConfigurations.forEach { aggregateConfig ->
                        aggregateConfig.calculateAndAdd(
                            logger,
                            crInstance
                        )
                    }
                }
            }
        }

        /**
         * Adds relationships to the matching resources of the given collection to the given custom
         * resource
         */
        private fun addLocalRelationshipsToCustomResource(
            logger: Logger,
            customResourceConfiguration: CustomResourceConfiguration,
            customResource: Resource,
            resourceCollection: ResourceCollection
        ) {
            // The trace message lists the possible child and parent kinds only when their key sets
            // are not empty.
            logger.trace(
                "Attempting to find local relationships to custom resource with key ${customResource.resourceKey}." +
                        (if (customResourceConfiguration.childKindKeys.isNotEmpty()) " Possible child types are: ${customResourceConfiguration.childKindKeys.joinToString()}."
                        else "") +
                        (if (customResourceConfiguration.parentKindKeys.isNotEmpty()) " Possible parent types are: ${customResourceConfiguration.parentKindKeys.joinToString()}."
                        else ""))

            // For each child kind key, every resource of that kind that passes childFilterFunction
            // is added as a child of the custom resource.
            customResourceConfiguration.childKindKeys.forEach { key ->
                val relationships = resourceCollection.getResourcesOfKind(key)
                    .filter { customResourceConfiguration.childFilterFunction(it) }

                logRelationships(logger, relationships, "child", "children")

                customResource.addAllChildren(relationships)
            }


            // Same for parents, using parentFilterFunction; the child and parent lists are
            // filtered separately, so a resource may become both.
            customResourceConfiguration.parentKindKeys.forEach { key ->
                val relationships = resourceCollection.getResourcesOfKind(key)
                    .filter { customResourceConfiguration.parentFilterFunction(it) }

                logRelationships(logger, relationships, "parent", "parents")

                customResource.addAllParents(relationships)
            }
        }

        /**
         * Chooses the singular or plural word from the count, and logs nothing when there are no
         * relatives.
         */
        private fun logRelationships(logger: Logger, relatives: Collection<Resource>, singular: String, plural: String) {
            if (relatives.isNotEmpty()) {
                logger.trace("Adding relationships to ${if(relatives.size == 1) singular else plural} with keys: ${relatives.map { it.resourceKey }.joinToString()}")
            }
        }

        /**
         * For configurations with no AlwaysReturn criterion in any set, creates a temporary
         * instance when none of that kind exists, links its relatives and adds it to the
         * collection; the returned map is meant to be passed to processCustomResources as
         * newResources.
         */
        fun addMissingRelationshipDependentResources(
            logger: Logger,
            customResourceConfigurations: Set<CustomResourceConfiguration>,
            monitoredResources: ResourceCollection,
            adapterInstanceResourceConfig: ResourceConfig
        ): Map<ResourceKey, Resource> {
            val relationshipDependentConfigurations = customResourceConfigurations.filterNot {
                it.existenceCriteriaSets.any { set -> set.any { it is ExistenceCriteria.AlwaysReturn } }
            }
            val newResources = mutableMapOf<ResourceKey, Resource>()
                relationshipDependentConfigurations
                .forEach {
                    val instancesOfCustomKind = monitoredResources
                        .getResourcesOfKind(it.resourceKind)

                    if (instancesOfCustomKind.isEmpty()) {
                        logger.trace("Adding custom resource of kind ${it.resourceKind}")

                        val newResource = Resource(
                            ResourceKey(
                                it.resourceName,
                                it.resourceKind,
                                adapterInstanceResourceConfig.adapterKind,
                                listOf(AdapterLiveCollector.getAdapterInstanceResourceIdentifier(adapterInstanceResourceConfig))
                            )
                        )
                        // Relatives must be linked before the existence check, because
                        // relationship chains start from the resource's parents and children.
                        addLocalRelationshipsToCustomResource(logger, it, newResource, monitoredResources)

                        newResources[newResource.resourceKey] = newResource
                        // The instance is added to the collection as well as the returned map, so
                        // processCustomResources finds it through getResourcesOfKind.
                        monitoredResources.add(newResource)
                    }
                }
            return newResources
        }

        /**
         * Checks every configured instance against its criteria: existing instances that fail are
         * removed and their keys recorded, and new instances that pass are queued to be added on
         * the next collection.
         */
        fun processCustomResources(
            adapterLoggerFactory: AdapterLoggerFactory,
            customResourceConfigurations: Set<CustomResourceConfiguration>,
            monitoredResources: ResourceCollection,
            newResources: Map<ResourceKey, Resource>,
            collectionNumber: Int,
            dtoClient: DtoClient,
            customResourcesToRemove: MutableList<ResourceKey>,
            relationshipBasedCustomResourcesToAdd: MutableList<Resource>
        ) {
            val logger = adapterLoggerFactory.getLogger(this::class.java)

            // Add local relationships between all custom resources and all resources
            addLocalRelationshipsToCustomResources(
                logger,
                customResourceConfigurations,
                monitoredResources,
                monitoredResources
            )

            // Groups the temporary instances by kind so each configuration reaches its own new
            // instances directly.
            val kindToNewResourceMap = newResources.values.groupBy { it.resourceKind }

            customResourceConfigurations.forEach { customResourceConfiguration ->
                monitoredResources.getResourcesOfKind(customResourceConfiguration.resourceKind)
                    .forEach customResourceLoop@{ customResource ->
                        if (newResources.containsKey(customResource.resourceKey)) {
                            // New custom resources are checked below
                            return@customResourceLoop
                        }

                        // Resources relying on external relationships are not checked until after the second collection
                        if (customResourceConfiguration.reliesOnExternalRelationships && collectionNumber <= 2) {
                            return@customResourceLoop
                        }

                        logger.trace("Ensuring correct status of custom resource with key: ${customResource.resourceKey}")
                        // Failing all criteria sets removes an existing instance now and records
                        // its key, which processRelationshipBasedCustomResources later uses to
                        // mark it as not existing.
                        if (!meetsCriteriaSet(logger, dtoClient, customResourceConfiguration, customResource)) {
                            logger.info("Custom resource with key ${customResource.resourceKey} has failed to meet one of its existence criteria sets; marking resource for removal.")

                            // The resource is cleared before being removed from the collection.
                            customResource.clearAll()

                            // Now remove all relationships and the resource
                            monitoredResources.removeResourceAndRelationships(customResource)

                            customResourcesToRemove.add(customResource.resourceKey)
                        }
                    }

                // New instances are checked in every collection, with no delay for chains that use
                // external relationships.
                kindToNewResourceMap[customResourceConfiguration.resourceKind]
                    ?.forEach { newResource ->
                        logger.trace("Checking existence set fulfilment for custom resource with key: ${newResource.resourceKey}")
                        if (meetsCriteriaSet(logger, dtoClient, customResourceConfiguration, newResource)) {
                            logger.trace("Custom resource with key ${newResource.resourceKey} has met one of its existence criteria sets. It will be added next collection.")
                            // Passing instances are only queued here; the caller's list carries
                            // them to the next currentMetricsProcessingOfCustomResources call.
                            relationshipBasedCustomResourcesToAdd.add(newResource)
                        }

                        // Remove all relationships and the resource since it is added on the next collection
                        newResource.parents.forEach { it.removeChild(newResource) }
                        // Each relative drops its link to the temporary instance on its side, so
                        // no remaining resource points to it.
                        newResource.children.forEach { it.removeParent(newResource) }
                        newResource.removeRelationships()
                        // The temporary instance is removed whether or not it passed, because a
                        // passing one is added from the queue instead.
                        monitoredResources.removeResource(newResource)
                    }
            }
        }

        /**
         * Returns true at the first set whose criteria all hold, so later sets are not evaluated;
         * within a set, all stops at the first false criterion. An empty list of sets returns
         * false, while an empty set counts as fulfilled.
         */
        private fun meetsCriteriaSet( //@formatter:off
            logger: Logger,
            dtoClient: DtoClient,
            customResourceConfiguration: CustomResourceConfiguration,
            resource: Resource
        ): Boolean { //@formatter:on
            customResourceConfiguration.existenceCriteriaSets.forEachIndexed { index, criteria ->
                logger.trace("Processing existence criteria set ${index + 1}")
                val setFulfilled = criteria.all {
                    val result = it.existenceFunction(
                        logger,
                        dtoClient,
                        resource
                    )

                    // Logs the criterion's class name and description beside its result for each
                    // criterion evaluated.
                    logger.trace("Result of ${it::class.simpleName} ${it.description}: $result")

                    result
                }
                logger.trace("Result of existence criteria set ${index + 1}: $setFulfilled")
                if (setFulfilled) {
                    return true
                }
            }
            return false
        }
    }
}

package com.garterel.vrops.compiler.definition.resources

import com.garterel.exuno.common.ExUnoCategory
import com.garterel.exuno.common.ExUnoDataType
import com.garterel.exuno.common.ExUnoUnit
import com.garterel.exuno.defref.IExUnoMetricDefRef
import com.garterel.exuno.defref.IExUnoResourceDefRef
import com.garterel.vrops.compiler.EX_UNO_VERSION
import com.garterel.vrops.compiler.execution.configuration.DataProviderConfiguration
import com.garterel.vrops.compiler.execution.configuration.ManagementPackConfiguration
import com.garterel.vrops.compiler.execution.configuration.relationships.ExternalRelationship
import com.garterel.vrops.compiler.execution.configuration.relationships.InterDataProviderRelationshipConfiguration
import com.garterel.vrops.compiler.execution.configuration.resources.CustomResourceConfiguration
import com.vmware.tvs.vrealize.adapter.core.data.Resource

/**
 * Defines a custom resource that will be built from ExUno resources from other data provider definitions and/or
 * external adapters.
 */
class CustomResourceDefinition(
    resourceName: String,
    resourceKind: String,
    resourceKindLabel: String,
    private val existenceCriteriaSets: List<Set<CustomResourceConfiguration.ExistenceCriteria>>
) : NonDataProviderResourceDefinition(
    resourceName = resourceName,
    resourceKind = resourceKind,
    resourceKindLabel = resourceKindLabel
) {

    /**
     * These are sets, so adding an equal item twice through the with methods keeps a single copy.
     */
    private val externalRelationships = mutableSetOf<ExternalRelationship>()
    private val superMetrics = mutableSetOf<CustomResourceConfiguration.SuperMetric>()
    private val aggregateMetrics = mutableSetOf<AggregateMetricDefinition>()

    /**
     * Sets the children kinds that this custom kind is relative to.
     *
     * @param references one or more [IExUnoResourceDefRef] identifying the "first" level of children for this
     * custom kind.
     * @return this
     */
    fun withChildren(references: Set<IExUnoResourceDefRef>, filterFunction: (Resource) -> Boolean): CustomResourceDefinition {
        // The filter function is stored alongside the references and passed on as
        // childFilterFunction when built.
        setChildren(references = references, filterFunction = filterFunction)
        return this
    }

    /**
     * Sets the parent kinds that this custom kind is relative to.
     *
     * @param references one or more [IExUnoResourceDefRef] identifying the parent kind(s) for this custom kind.
     * @return this
     */
    fun withParents(references: Set<IExUnoResourceDefRef>, filterFunction: (Resource) -> Boolean): CustomResourceDefinition {
        setParents(references = references, filterFunction = filterFunction)
        return this
    }

    /**
     * The external relationships from this custom resource kind to resources from external adapters.
     *
     * @param externalRelationships the external relationships to this custom resource kind from external adapter
     * resources.
     * @return this
     */
    fun withExternalRelationships(vararg externalRelationships: ExternalRelationship): CustomResourceDefinition {
        // Calls add to any relationships already set rather than replacing them. The same holds
        // for super metrics and aggregate metrics.
        this.externalRelationships.addAll(externalRelationships)
        return this
    }

    /**
     * Adds one or more [CustomResourceConfiguration.SuperMetric] instances for this custom kind.
     *
     * @param superMetrics one or more [CustomResourceConfiguration.SuperMetric] instances for this custom kind.
     * @return this
     */
    fun withSuperMetrics(vararg superMetrics: CustomResourceConfiguration.SuperMetric): CustomResourceDefinition {
        this.superMetrics.addAll(superMetrics)
        return this
    }

    /**
     * Adds one or more [AggregateMetricDefinition] instances for this custom kind.
     *
     * @param aggregateMetrics one or more [AggregateMetricDefinition] instances for this custom kind.
     * @return this
     */
    fun withAggregateMetrics(vararg aggregateMetrics: AggregateMetricDefinition): CustomResourceDefinition {
        this.aggregateMetrics.addAll(aggregateMetrics)
        return this
    }

    /**
     * Builds a [CustomResourceConfiguration] requiring the caller to supply the data provider definitions
     * and inter-data provider relationships to ensure that everything has been defined in the configuration.
     *
     * @param dataProviderConfigurations the data provider definitions that exist in the current packaging context as a map.
     * @param interDataProviderRelationships the DataProviderRelationships that exist in the current packaging context.
     */
    @Throws(Exception::class)
    internal fun build(
        dataProviderConfigurations: Map<String, DataProviderConfiguration>,
        interDataProviderRelationships: List<InterDataProviderRelationshipConfiguration>
    ): CustomResourceConfiguration {

        // This fails when the list is empty or every set in it is empty. One non-empty set is
        // enough to pass.
        if (existenceCriteriaSets.filter { it.isNotEmpty() }.isEmpty()) {
            throw Exception("A set of existence criteria was not provided for CustomResourceDefinition with kind $resourceKind")
        }

        // findResourceConfigurationFromReference resolves each child reference to its
        // configuration. The resulting keys are a set, so two references resolving to one key
        // collapse.
        val relatedChildResourceKeys = relatedChildKinds.map {
            ManagementPackConfiguration.findResourceConfigurationFromReference(
                dataProviderConfigurations = dataProviderConfigurations,
                resourceDefRef = it).resourceKey
        }.toSet()

        val relatedParentResourceKeys = relatedParentKinds.map {
            ManagementPackConfiguration.findResourceConfigurationFromReference(
                dataProviderConfigurations = dataProviderConfigurations,
                resourceDefRef = it).resourceKey
        }.toSet()

        // Each aggregate metric is built and checked against the child kinds before duplicate
        // metric types are looked for. Because of that, errors in a single metric are reported
        // before duplicates.
        val aggregateMetricConfigurations = aggregateMetrics
            .map { it.build(
                relatedChildKinds = relatedChildKinds,
                dataProviderConfigurations = dataProviderConfigurations ) }
            .toSet()

        // The set only removes equal configurations. Two different configurations sharing a
        // metricType are caught here and rejected.
        aggregateMetricConfigurations.groupBy { it.metricType }
            .filter { it.value.size > 1 }
            .let {
                if (it.isNotEmpty()) {
                    throw Exception("The following AggregateMetricDefinition metric types were duplicated on the $resourceKind CustomResourceDefinition: ${it.keys.joinToString()}")
                }
            }

        // Chains are checked after the aggregate metrics, so an aggregate metric error is reported
        // before a chain error.
        validateRelationshipChains(
            dataProviderConfigurations = dataProviderConfigurations,
            interDataProviderRelationships = interDataProviderRelationships)

        // Super metrics must be numeric. Which types count as non numeric depends on
        // EX_UNO_VERSION, as set up in the companion object.
        superMetrics.filter { nonNumericDataTypes.contains(it.dataType) }
            .let {
                if (it.isNotEmpty()) {
                    throw Exception("The following SuperMetric instances have a non-numeric data type (i.e. $nonNumericDataTypes) specified: ${it.map { it.metricType }}")
                }
            }

        return CustomResourceConfiguration(
            resourceName = resourceName,
            resourceKind = resourceKind,
            resourceKindLabel = resourceKindLabel,
            childFilterFunction = childFilterFunction,
            parentFilterFunction = parentFilterFunction,
            relatedChildKinds = relatedChildKinds,
            relatedParentKinds = relatedParentKinds,
            childKindKeys = relatedChildResourceKeys,
            parentKindKeys = relatedParentResourceKeys,
            externalRelationships = externalRelationships,
            existenceCriteriaSets = existenceCriteriaSets,
            superMetrics = superMetrics,
            aggregateMetricConfigurations = aggregateMetricConfigurations
        )
    }

    private fun validateRelationshipChains(
        dataProviderConfigurations: Map<String, DataProviderConfiguration>,
        interDataProviderRelationships: List<InterDataProviderRelationshipConfiguration>
    ) {

        //First, construct a map of all entries available in the system (based on the data provider configurations
        // available) to the list of other entries it is related to
        val entryToRelatives =
            mutableMapOf<CustomResourceConfiguration.RelationshipChain.Entry, MutableSet<CustomResourceConfiguration.RelationshipChain.Entry>>()
        dataProviderConfigurations.values.forEach { dataProviderConfiguration ->

            dataProviderConfiguration.resourceRefToConfiguration.forEach { (resourceRef, resourceConfiguration) ->
                val internalEntry = CustomResourceConfiguration.RelationshipChain.Entry.Internal(resourceRef)
                // Every internal resource gets an entry, even with no relatives. Without it,
                // checkForRelationship could find neither side of a link and throw
                // IllegalStateException instead of a validation error.
                entryToRelatives.getOrPut(internalEntry) { mutableSetOf() }

                //Build the external kind dependencies
                resourceConfiguration.externalRelationships.forEach { externalRelationship ->

                    externalRelationship.externalRelationshipInfo.resourceKinds.forEach { kindName ->

                        val externalEntry = CustomResourceConfiguration.RelationshipChain.Entry.External(
                            CustomResourceConfiguration.ExternalKind(
                                adapterKind = externalRelationship.externalRelationshipInfo.adapterKind,
                                resourceKind = kindName
                            )
                        )

                        // External relationships are stored in both directions, so a chain can be
                        // checked from either side of an internal/external link.
                        entryToRelatives.getOrPut(externalEntry) { mutableSetOf() }
                            .add(internalEntry)

                        entryToRelatives.getOrPut(internalEntry) { mutableSetOf() }
                            .add(externalEntry)
                    }
                }

                //build the internal kind dependencies
                resourceConfiguration.relationships.forEach { relationship ->
                    //resource one could be this type or its parent, that is really all we can check for
                    val relatedType = if (relationship.resourceOneType.equals(resourceRef.type, true)) {
                        relationship.resourceTwoType
                    } else {
                        relationship.resourceOneType
                    }
                    // Related types that this same data provider does not configure are skipped.
                    // Relationships across providers come only from
                    // interDataProviderRelationships.
                    val relatedResourceConfiguration = dataProviderConfiguration.resourceTypeToConfiguration[relatedType]
                    // The link is stored in both directions, so a chain may name the two kinds in
                    // either order, whichever of them declares the relationship.
                    relatedResourceConfiguration?.resourceDefinitionReference?.let {
                        entryToRelatives.getOrPut(internalEntry) { mutableSetOf() }
                            .add(CustomResourceConfiguration.RelationshipChain.Entry.Internal(it))
                        entryToRelatives.getOrPut(CustomResourceConfiguration.RelationshipChain.Entry.Internal(it)) { mutableSetOf() }
                            .add(internalEntry)
                    }
                }
            }
        }

        //Add in the inter data provider relationships
        interDataProviderRelationships.forEach { interRelationship ->

            val parentEntry = CustomResourceConfiguration.RelationshipChain.Entry.Internal(interRelationship.parentResourceRef)
            val childEntry = CustomResourceConfiguration.RelationshipChain.Entry.Internal(interRelationship.childResourceRef)
            // Inter data provider relationships are stored both ways so a chain may walk parent to
            // child or child to parent.
            entryToRelatives.getOrPut(parentEntry) { mutableSetOf() }.add(childEntry)
            entryToRelatives.getOrPut(childEntry) { mutableSetOf() }.add(parentEntry)
        }

        //Now ensure all HasRelationshipChain instances found have a valid relationship through entryToRelatives
        existenceCriteriaSets.forEach { set ->
            set.filterIsInstance<CustomResourceConfiguration.ExistenceCriteria.HasRelationshipChain>()
                .forEach { existenceCriteria ->

                    var externalKindsInSequence = 0
                    val chain = existenceCriteria.relationshipChain

                    //Chains may only have two sequential external kinds at the end of the chain
                    chain.entries.forEachIndexed { i, entry ->
                        if (entry is CustomResourceConfiguration.RelationshipChain.Entry.External) {
                            externalKindsInSequence++

                            if (externalKindsInSequence > CustomResourceConfiguration.ExistenceCriteria.HasRelationshipChain.MAXIMUM_SEQUENTIAL_EXTERNAL_RELATIONSHIPS) {
                                throw RelationshipChainValidationException("Chains may contain at most two sequential external kinds, which must appear at the end of the chain")
                            }
                        } else {
                            // An internal entry after two external kinds breaks the rule that a
                            // run of two externals must be at the end of the chain.
                            if (externalKindsInSequence == CustomResourceConfiguration.ExistenceCriteria.HasRelationshipChain.MAXIMUM_SEQUENTIAL_EXTERNAL_RELATIONSHIPS) {
                                throw RelationshipChainValidationException("Chains may contain at most two sequential external kinds, which must appear at the end of the chain")
                            }

                            externalKindsInSequence = 0
                        }

                        //If the entry is the first (i.e. the source) then we check its relationship to this custom kind.
                        if (i == 0) {
                            if (entry is CustomResourceConfiguration.RelationshipChain.Entry.External) {
                                externalRelationships
                                    .filter {
                                        // The adapter kind is compared without case, but the
                                        // resource kind is matched exactly through contains.
                                        it.externalRelationshipInfo.adapterKind.equals(entry.externalKind.adapterKind, true) &&
                                            it.externalRelationshipInfo.resourceKinds.contains(entry.externalKind.resourceKind)
                                    }.apply {
                                        if (isEmpty()) {
                                            throw RelationshipChainValidationException("A relationship between custom kind $resourceKind and $entry is not defined. Chain: $chain")
                                        }
                                    }
                            } else if (entry is CustomResourceConfiguration.RelationshipChain.Entry.Internal) {
                                if (!relatedChildKinds.contains(entry.resourceRef) &&
                                    !relatedParentKinds.contains(entry.resourceRef)
                                ) {
                                    throw RelationshipChainValidationException("A relationship between custom kind $resourceKind and $entry is not defined. Chain: $chain")
                                }
                            }
                        }
                        //Subsequent entries are checked via the entryToRelatives map
                        else {
                            val previousEntry = chain.entries[i - 1]

                            if (previousEntry is CustomResourceConfiguration.RelationshipChain.Entry.External) {
                                if (entry is CustomResourceConfiguration.RelationshipChain.Entry.External) {
                                    // There is no mapping between two external kinds in
                                    // entryToRelatives, so this link cannot be checked and is
                                    // skipped.
                                    return@forEachIndexed //Two sequential external kinds is the most we can check for
                                } else if (entry is CustomResourceConfiguration.RelationshipChain.Entry.Internal) {
                                    checkForRelationship(
                                        current = entry,
                                        previous = previousEntry,
                                        entryToRelatives = entryToRelatives,
                                        relationshipChain = chain
                                    )
                                }
                            } else if (previousEntry is CustomResourceConfiguration.RelationshipChain.Entry.Internal) {
                                if (entry is CustomResourceConfiguration.RelationshipChain.Entry.External) {
                                    checkForRelationship(
                                        current = entry,
                                        previous = previousEntry,
                                        entryToRelatives = entryToRelatives,
                                        relationshipChain = chain
                                    )
                                } else if (entry is CustomResourceConfiguration.RelationshipChain.Entry.Internal) {
                                    checkForRelationship(
                                        current = entry,
                                        previous = previousEntry,
                                        entryToRelatives = entryToRelatives,
                                        relationshipChain = chain
                                    )
                                }
                            }
                        }
                    }
                }
        }
    }

    @Throws(RelationshipChainValidationException::class)
    private fun checkForRelationship(
        current: CustomResourceConfiguration.RelationshipChain.Entry,
        previous: CustomResourceConfiguration.RelationshipChain.Entry,
        entryToRelatives: Map<CustomResourceConfiguration.RelationshipChain.Entry, Set<CustomResourceConfiguration.RelationshipChain.Entry>>,
        relationshipChain: CustomResourceConfiguration.RelationshipChain
    ) {
        val relatedEntries = entryToRelatives[current]
        val otherRelatedEntries = entryToRelatives[previous]

        var checkForCurrentIn: Set<CustomResourceConfiguration.RelationshipChain.Entry>? = null
        val target: CustomResourceConfiguration.RelationshipChain.Entry

        // Only one side needs a map entry: whichever of the two has a relatives set is searched
        // for the other. Entries are stored in both directions, so the choice of side does not
        // change the result when both are present.
        if (relatedEntries == null) {
            checkForCurrentIn = otherRelatedEntries
            target = current
        } else if (otherRelatedEntries == null) {
            checkForCurrentIn = relatedEntries
            target = previous
        } else {
            checkForCurrentIn = relatedEntries
            target = previous
        }

        checkForCurrentIn?.let {
            if (!it.contains(target)) {
                throw RelationshipChainValidationException("A relationship from $current to $previous was not found! Chain: $relationshipChain")
            }

        } ?: throw IllegalStateException("An entry for $previous or $current was not found in the entry to relatives map. Chain: $relationshipChain")
    }

    /**
     * Thrown if two entries in a [CustomResourceConfiguration.RelationshipChain] can't be validated against each other.
     */
    class RelationshipChainValidationException(override val message: String, override val cause: Throwable?)
        : java.lang.Exception(message) {

        /**
         * The exception types below pass only the message to java.lang.Exception. The cause is
         * kept solely through the overridden property.
         */
        constructor(message: String) : this(message, null)
    }

    /**
     * Thrown when there is an issue building this definition.
     */
    class Exception(override val message: String, override val cause: Throwable?): java.lang.Exception(message) {

        constructor(message: String) : this(message, null)
    }

    /**
     * Defines an aggregate metric for a [CustomResourceDefinition].
     *
     * @param metricType a value that uniquely identifies this metric in the scope of the [CustomResourceDefinition] kind that it is
     * associated to.
     * @param metricLabel the metric's display label.
     * @param metricGroupArray the collection of groups for this metric.
     * @param dataType the [ExUnoDataType] of this metric. At this time only numeric data types are supported.
     * @param units the units of this metric.
     * @param operation the [CustomResourceConfiguration.AggregateMetricConfiguration.Operation] of this aggregate metric.
     * @param metrics a [Set] of [IExUnoMetricDefRef] that identifies the individual metric instances that
     * will be routed into the aggregate metric. All metrics in the set must have the [dataType] and [units]
     * specified in the definition or else an exception will be thrown during packaging.
     * @param isKPI whether this metric should be flagged as a KPI.
     * @param category the vROPS [ExUnoCategory].
     * @param enumValues a [Set] of the values for this metric.
     */
    data class AggregateMetricDefinition(
        val metricType: String,
        val metricLabel: String,
        val metricGroupArray: List<String>,
        val dataType: ExUnoDataType,
        val units: ExUnoUnit,
        val operation: CustomResourceConfiguration.AggregateMetricConfiguration.Operation,
        val metrics: Set<IExUnoMetricDefRef>,
        val isKPI: Boolean = false,
        val category: ExUnoCategory = ExUnoCategory.UNCATEGORIZED,
        val enumValues: Set<String> = emptySet()
    ) {

        /**
         * Builds a [CustomResourceConfiguration.AggregateMetricConfiguration] requiring the caller to supply the
         * data provider definitions available in the current context.
         *
         * @param relatedChildKinds the related child kinds for the [CustomResourceConfiguration] that this is a part of. Used to validate that the
         * aggregate metrics defined are on resources that are children of the current custom resource kind.
         * @param dataProviderConfigurations the data provider definitions that exist in the current packaging context as a map.
         *
         */
        internal fun build(
            relatedChildKinds: Set<IExUnoResourceDefRef>,
            dataProviderConfigurations: Map<String, DataProviderConfiguration>
        ): CustomResourceConfiguration.AggregateMetricConfiguration {

            // This is checked before any lookup, so a non numeric definition fails without
            // touching the data provider configurations.
            if (!dataType.isNumeric) {
                throw Exception("AggregateMetricDefinition instances only support the creation of numeric metrics at this time")
            }

            // Every source metric must sit on a resource that is a direct related child kind of
            // this custom kind. Parent kinds are not accepted.
            metrics.filter { !relatedChildKinds.contains(it.resource) }.let {
                if (it.isNotEmpty()) {
                    throw Exception("The following metrics are from resources that are not children of this custom kind: ${it.joinToString(", ") { it.type }}")
                }
            }

            val resourceKindToMetricKeyStrings = mutableMapOf<String, MutableSet<String>>()
            metrics.forEach {

                val resourceConfiguration =
                    ManagementPackConfiguration.findResourceConfigurationFromReference(
                        dataProviderConfigurations = dataProviderConfigurations,
                        resourceDefRef = it.resource)

                // Both units and data type must match the definition exactly. Mixed units, for
                // example, would make the aggregate meaningless.
                resourceConfiguration.metricTypeToConfiguration[it.type]?.let {

                    if (it.units != units) {
                        throw Exception("The units on the MetricConfiguration (${it.units}) did not match ($units) as specified on the AggregateMetricDefinition " +
                            "with metricType: $metricType")
                    }

                    if (it.dataType != dataType) {
                        throw Exception("The dataType on the MetricConfiguration (${it.dataType}) did not match ($dataType) as specified on the AggregateMetricDefinition " +
                            "with metricType: $metricType")
                    }

                    // Metric keys are grouped by resource key, so metrics from one resource kind
                    // share one set and duplicates collapse.
                    resourceKindToMetricKeyStrings.getOrPut(resourceConfiguration.resourceKey) { mutableSetOf() }
                        .add(it.metricKeyString())

                } ?: throw Exception("A MetricConfiguration for type [${it.type}] could not be found on ResourceConfiguration with type [${it.resource.type}]")
            }

            return CustomResourceConfiguration.AggregateMetricConfiguration(
                metricType = metricType,
                metricLabel = metricLabel,
                metricGroupArray = metricGroupArray,
                dataType = dataType,
                units = units,
                operation = operation,
                resourceKindToMetricKeyString = resourceKindToMetricKeyStrings,
                category = category,
                isKPI = isKPI,
                enumValues = enumValues
            )
        }

        /**
         * Thrown when there is an issue building this definition.
         */
        class Exception(override val message: String, override val cause: Throwable?): java.lang.Exception(message) {

            constructor(message: String) : this(message, null)
        }
    }

    companion object {

        /**
         * ENUM is added from ExUno 5.3.0 onward and DELIMITED_STRING from 6.0.0 onward. Below
         * those versions the types are not treated as non numeric here. The set is built once,
         * when the class is first loaded.
         */
        private val nonNumericDataTypes = mutableSetOf(
            ExUnoDataType.BOOLEAN,
            ExUnoDataType.STRING
        ).apply {
            if (EX_UNO_VERSION.atLeast(5, 3, 0)) {
                add(ExUnoDataType.ENUM)
            }
            if (EX_UNO_VERSION.atLeast(6, 0, 0)) {
                add(ExUnoDataType.DELIMITED_STRING)
            }
        }
    }
}

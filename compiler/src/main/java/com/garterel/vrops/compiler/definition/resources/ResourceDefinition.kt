/*
 * Collects everything the compiler needs about one resource kind through chained builder calls,
 * then turns it into a ResourceConfiguration. The init block seeds the metric and event maps from
 * the underlying IResourceDefinition. The with... methods adjust entries in those maps in place or
 * append custom metrics, symptoms, alerts, capacity models, relationships and collapse lists, each
 * returning this. Lookups with !! need a type already in the maps, so computed or custom metrics
 * must be added before they are given special treatment or used by metric-based external
 * relationships. build derives a key and label if none were set, builds symptoms and alerts,
 * checks their IDs and the collapse lists, and assembles the configuration.
 */
package com.garterel.vrops.compiler.definition.resources

import com.garterel.exuno.definition.IRelationshipDefinition
import com.garterel.exuno.definition.IResourceDefinition
import com.garterel.exuno.definition.MetricDefinition
import com.garterel.exuno.definition.ParameterDefinition
import com.garterel.exuno.defref.IExUnoEventDefRef
import com.garterel.exuno.defref.IExUnoMetricDefRef
import com.garterel.exuno.defref.IExUnoResourceDefRef
import com.garterel.vrops.compiler.definition.alerting.AlertDefinition
import com.garterel.vrops.compiler.definition.alerting.SymptomDefinition
import com.garterel.vrops.compiler.definition.capacity.UsageModel
import com.garterel.vrops.compiler.execution.configuration.alerting.EventConfiguration
import com.garterel.vrops.compiler.execution.configuration.alerting.SymptomConfiguration
import com.garterel.vrops.compiler.execution.configuration.capacity.CapacityDefinitionConfiguration
import com.garterel.vrops.compiler.execution.configuration.relationships.ExternalRelationship
import com.garterel.vrops.compiler.execution.configuration.relationships.ExternalRelationshipByMetric
import com.garterel.vrops.compiler.execution.configuration.resources.DeprecatedMetricConfiguration
import com.garterel.vrops.compiler.execution.configuration.resources.MetricConfiguration
import com.garterel.vrops.compiler.execution.configuration.resources.ResourceConfiguration
import com.integrien.alive.common.adapter3.Logger
import com.integrien.alive.common.adapter3.config.ResourceConfig
import com.vmware.tvs.vrealize.adapter.core.extensions.resourcelimiter.CacheFileWriterScheme
import com.vmware.tvs.vrealize.adapter.core.extensions.resourcelimiter.ResourceLimiter
import com.vmware.tvs.vrealize.adapter.core.extensions.resourcelimiter.SortDefinition
import com.vmware.tvs.vrealize.adapter.core.extensions.resourcelimiter.SortType
import com.vmware.vrops.logging.AdapterLoggerFactory
import java.util.Locale

/**
 * The IDeprecatedMetricHolder contract is met only through groupArrayToDeprecatedMetrics.
 */
class ResourceDefinition(
    private val resourceDefinition: IResourceDefinition,
    relationships: Collection<IRelationshipDefinition>,
    private val resourceDefinitionReference: IExUnoResourceDefRef
) : IDeprecatedMetricHolder {
    /**
     * A new mutable list, independent of the collection passed in.
     */
    val relationships = relationships.toMutableList()
    /**
     * Keyed by metric type. It is seeded in init and extended by withComputedMetrics and
     * withCustomMetrics, which both refuse types already present.
     */
    val metricTypeToConfiguration = mutableMapOf<String, MetricConfiguration>()
    val eventTypeToConfiguration = mutableMapOf<String, EventConfiguration>()

    /**
     * Only stored and passed on; nothing here checks that these metrics exist in
     * metricTypeToConfiguration.
     */
    val maxObservedVariants = mutableSetOf<IExUnoMetricDefRef>()
    /**
     * Defaults are: renaming not allowed, retrieval not optional and no resource limit. Each
     * default changes only through its own builder method.
     */
    private var isResourceRenameAllowed = false
    private var optionalRetrievalOptions = OptionalRetrievalOptions()
    private var optionalResourceLimit: ResourceLimitOptions? = null
    val externalRelationships = mutableSetOf<ExternalRelationship>()
    /**
     * Assigned from outside through IDeprecatedMetricHolder; build passes along whatever map is
     * current.
     */
    override var groupArrayToDeprecatedMetrics: Map<Array<String>, Set<DeprecatedMetricConfiguration>> = mutableMapOf()

    var includeInManagementPack = true
    /**
     * When null, build derives the key with typeBuilder.
     */
    var resourceKey: String? = null
    /**
     * When null, build joins the owner, product and type label.
     */
    var resourceLabel: String? = null

    private val usageDefinitions = mutableListOf<UsageModel>()


    /**
     * customAlerts holds both directly added alerts and alerts made from symptoms that define one.
     */
    private val customSymptoms= mutableListOf<SymptomDefinition>()
    private val customAlerts = mutableListOf<AlertDefinition>()
    /**
     * Only withoutAdapterInstanceIdAsIdentifier sets this to false.
     */
    private var includeAdapterInstanceIdAsIdentifier = true

    /**
     * Both lists hold resource types. build requires every entry in the events list to also appear
     * in the metrics list.
     */
    private val collapseMetricsFromResources = mutableListOf<String>()
    private val collapseEventsFromResources = mutableListOf<String>()

    init {
        // put overwrites, so if two definitions share a type, only the last one is kept.
        resourceDefinition.metricDefinitions.forEach { metricTypeToConfiguration.put(it.type,MetricConfiguration(it) )}
        resourceDefinition.eventDefinitions.forEach { eventTypeToConfiguration.put(it.type, EventConfiguration(it)) }
    }

    fun withoutMetrics(vararg metricsToExclude: IExUnoMetricDefRef): ResourceDefinition {
        metricsToExclude.forEach {
            // An unknown type throws a NullPointerException. An excluded metric stays in the map
            // and is only flagged.
            val metricConfiguration =  metricTypeToConfiguration[it.type]!!
            metricConfiguration.includeInManagementPack = false
        }
        return this
    }

    /**
     * Use this to manipulate the [MetricConfiguration] specified by the given [metricDefRef]. If you'd like special
     * treatment for groups of [MetricConfiguration]s, see [withSpecialTreatmentForMetrics].
     *
     * @param metricDefRef The reference of the metric to be manipulated.
     * @param configurationManipulationFunction A function that will manipulate the [MetricConfiguration].
     */
    fun withSpecialTreatmentForMetric(metricDefRef: IExUnoMetricDefRef, configurationManipulationFunction: MetricConfiguration.() -> Unit): ResourceDefinition {
        // The function runs on the stored configuration in place; a type with no configuration
        // throws a NullPointerException.
        metricTypeToConfiguration[metricDefRef.type]!!.apply(configurationManipulationFunction)
        return this
    }

    /**
     * Use this to manipulate groups of [MetricConfiguration]s in a specified way. If you only want special treatment
     * for a single [MetricConfiguration], see [withSpecialTreatmentForMetric].
     *
     * @param metricDefRefToConfigurationManipulationFunctions A map whose keys are the references of the metrics to be
     * manipulated, and whose associated values are the functions that will manipulate the configuration.
     *
     * @see withSpecialTreatmentForMetric
     */
    fun withSpecialTreatmentForMetrics(metricDefRefToConfigurationManipulationFunctions: Map<IExUnoMetricDefRef, (MetricConfiguration) -> Unit>): ResourceDefinition {
        // Entries are applied in map order. An unknown type throws after the earlier entries have
        // already been applied.
        metricDefRefToConfigurationManipulationFunctions.forEach {
            withSpecialTreatmentForMetric(it.key, it.value)
        }
        return this
    }

    fun whoseMetricsAreOrganizedIntoTheFollowingGroups(groupArrayToMetrics: Map<Array<String>, Set<IExUnoMetricDefRef>>): ResourceDefinition {
        // Finds any metric type listed more than once across all groups, e.g. 'cpu' in both
        // ['CPU'] and ['Usage']. The check runs before any assignment, so a rejected map sets no
        // group.
        val duplicates = groupArrayToMetrics.values.flatten().groupBy { it.type }.filter { it.value.size > 1 }.map { it.key }
        if (duplicates.isNotEmpty()) {
            throw IllegalArgumentException("Metrics with the following types were found in multiple groups: ${duplicates.sorted()}")
        }
        // A later call overwrites metricGroupArray for any metric it lists again.
        groupArrayToMetrics.forEach { (groupArray, metricDefRefs) ->
            metricDefRefs.forEach {  metricDefRef ->
                metricTypeToConfiguration[metricDefRef.type]!!.metricGroupArray = groupArray
            }
        }
        return this
    }

    fun withComputedMetrics(definitionToFormula: Map<MetricDefinition, String>): ResourceDefinition {
        for ((metricDefinition, superMetricString) in definitionToFormula) {
            // Types from the resource definition also count, so a computed metric cannot replace a
            // collected one. Entries before the rejected one stay added.
            if (metricTypeToConfiguration.containsKey(metricDefinition.type)) {
                throw IllegalArgumentException("A metric with type [${metricDefinition.type}] was already present in the map of metric type to configurations!")
            }
            // The formula string is stored on the new configuration's superMetricFormula.
            metricTypeToConfiguration[metricDefinition.type] = MetricConfiguration(metricDefinition).apply {
                superMetricFormula = superMetricString
            }
        }
        return this
    }

    fun withCustomMetrics(vararg customMetricCalculations: CustomMetricCalculation): ResourceDefinition {
        customMetricCalculations.forEach {
            if (metricTypeToConfiguration.containsKey(it.metricDefinition.type)) {
                throw IllegalArgumentException("A metric with type [${it.metricDefinition.type}] was already present in the map of metric type to configurations!")
            }
            // Reading metricConfiguration here triggers its lazy initialisation, which attaches
            // the calculation.
            metricTypeToConfiguration[it.metricDefinition.type] = it.metricConfiguration
        }
        return this
    }

    fun withExternalRelationships(vararg externalRelationships: ExternalRelationship): ResourceDefinition {
        for (externalRelationship in externalRelationships) {
            // The metric must already be in the map at this point, including computed or custom
            // metrics added by earlier calls.
            if (externalRelationship is ExternalRelationshipByMetric) {
                // Resolve the metric configuration the relationship refers to.
                val metricConfiguration = metricTypeToConfiguration[externalRelationship.typeString]
                    ?: throw IllegalArgumentException("A MetricConfiguration whose type is ${externalRelationship.typeString} does not exist!")
                // Fills the relationship's late-initialised fields from the resolved configuration
                // before it is stored.
                externalRelationship.updateLateInitFields(metricConfiguration)
            }
            // Stored in a set, so a relationship equal to one already present, by its equals, is
            // kept only once.
            this.externalRelationships.add(externalRelationship)
        }
        return this
    }

    fun withMaxObservedVariantsForMetrics(vararg metricDefRefs: IExUnoMetricDefRef): ResourceDefinition {
        maxObservedVariants.addAll(metricDefRefs)
        return this
    }

    fun withoutEvents(vararg eventsToExclude: IExUnoEventDefRef): ResourceDefinition {
        eventsToExclude.forEach {
            // An unknown event type throws a NullPointerException. The event stays in the map and
            // is only flagged.
            val eventConfiguration =  eventTypeToConfiguration[it.type]!!
            eventConfiguration.includeInManagementPack = false
        }
        return this
    }

    fun withSpecialTreatmentForEvent(eventDefRef: IExUnoEventDefRef, configurationManipulationFunction: EventConfiguration.() -> Unit): ResourceDefinition {
        eventTypeToConfiguration[eventDefRef.type]!!.apply(configurationManipulationFunction)
        return this
    }

    fun withSpecialTreatmentForEvents(eventDefRefToConfigurationManipulationFunctions: Map<IExUnoEventDefRef, (EventConfiguration) -> Unit>): ResourceDefinition {
        eventDefRefToConfigurationManipulationFunctions.forEach {
            withSpecialTreatmentForEvent(it.key, it.value)
        }
        return this
    }


    fun withResourceKey(resourceKey: String): ResourceDefinition {
        this.resourceKey = resourceKey
        return this
    }

    fun withResourceLabel(resourceLabel: String): ResourceDefinition {
        this.resourceLabel = resourceLabel
        return this
    }


    /**
     * The mutable list of [usageDefinitions] will initialized as an empty list. Any invocation of this method
     * will be appended to the existing list.
     *
     * Example usage:
     * ```
     * withCapacityDefinitions(UsageModel(
     *      label = "Datastore Storage Capacity",
     *      usageMetricDefinition = datastoreSpaceTotalMetricDef,
     *      capacityMetricDefinition = diskSpaceUtilizedMetricDef,
     *      availableCapacityMetricDefinition = diskSpaceAvailableMetricDef
     *  ))
     * ```
     *
     * @param usageModels The variable number of parameters per resource kind is allowed, however it must be unique.
     * Each parameter must be of type [UsageModel].
     */
    fun withCapacityDefinitions(vararg usageModels: UsageModel): ResourceDefinition {
        // Appends to models from earlier calls. build makes a capacity configuration only when
        // this list is non-empty.
        usageDefinitions.addAll(usageModels)
        return this
    }

    fun withCustomSymptoms(vararg symptoms: SymptomDefinition): ResourceDefinition {
        for (symptom in symptoms) {
            // A symptom that defines an alert is wrapped in an AlertDefinition and kept only among
            // the alerts, not among the custom symptoms.
            if (symptom.hasAlertDefined()) {
                customAlerts += AlertDefinition(symptom)
            } else {
                customSymptoms += symptom
            }
        }
        return this
    }

    fun withoutAdapterInstanceIdAsIdentifier(): ResourceDefinition {
        includeAdapterInstanceIdAsIdentifier = false
        return this
    }


     /**
      * Appended without checks here; build rejects alerts that share an ID.
      */
     fun withCustomAlerts(vararg alerts: AlertDefinition): ResourceDefinition {
        customAlerts += alerts
        return this
    }

    @Deprecated("This function will be removed in v3.0.0",
    replaceWith = ReplaceWith("withUserConfigurableRetrieval"))
    fun asOptional(retrievedByDefault: Boolean = true): ResourceDefinition {
        // Delegates with the default PROPERTIES location.
        this.withUserConfigurableRetrieval(retrievedByDefault)
        return this
    }

    fun withUserConfigurableRetrieval(retrievedByDefault: Boolean = true, retrievalSelectorLocation: RetrievalSelectorLocation = RetrievalSelectorLocation.PROPERTIES): ResourceDefinition {
        // Each call replaces the earlier options instead of merging with them.
        optionalRetrievalOptions = OptionalRetrievalOptions(
            isOptional = true,
            defaultValue = retrievedByDefault,
            retrievalSelectorLocation = retrievalSelectorLocation
        )
        return this
    }

    /**
     * The defaults describe a resource that is not optional and is retrieved.
     */
    data class OptionalRetrievalOptions(val isOptional: Boolean = false, val defaultValue: Boolean = true, val retrievalSelectorLocation: RetrievalSelectorLocation = RetrievalSelectorLocation.PROPERTIES) {

        fun createLabel(resourceConfiguration: ResourceConfiguration): String {
            // For example, label 'Team Host' gives 'Team Host Enabled'.
            return "${resourceConfiguration.resourceLabel} Enabled"
        }

        fun createKey(resourceConfiguration: ResourceConfiguration): String {
            // Only the separator depends on the location. For example, key team_host gives
            // team_host.enabled under PROPERTIES and team_host_enabled under
            // ADVANCED_CONFIGURATION.
            return when (retrievalSelectorLocation) {
                RetrievalSelectorLocation.PROPERTIES -> "${resourceConfiguration.resourceKey}.enabled"
                RetrievalSelectorLocation.ADVANCED_CONFIGURATION -> "${resourceConfiguration.resourceKey}_enabled"
            }
        }

    }

    fun withResourceLimiter(additionalLimitParams: List<ResourceParameter>,
        resourceLimiterFun: (ResourceConfig, CacheFileWriterScheme, Logger) -> ResourceLimiterDefinition
    ): ResourceDefinition {
        // The function is stored, not called here; a later call replaces both the parameters and
        // the function.
        optionalResourceLimit = ResourceLimitOptions(additionalLimitParams, resourceLimiterFun)
        return this
    }

    data class ResourceLimitOptions(
        val additionalLimitParams: List<ResourceParameter>,
        val resourceLimiterFun: (ResourceConfig, CacheFileWriterScheme, Logger) -> ResourceLimiterDefinition
    )

    data class ResourceParameter(val parameterDefinition: ParameterDefinition, val retrievalLocation: RetrievalSelectorLocation)

    enum class RetrievalSelectorLocation {
        PROPERTIES,
        ADVANCED_CONFIGURATION
    }

    /**
     * Holds the limits, the metric to sort by and the sort direction; build turns these into a
     * ResourceLimiter for one resource type.
     */
    data class ResourceLimiterDefinition(val activeLimit: Int, val totalLimit: Int, val metricType: IExUnoMetricDefRef, val sortType: SortType) {
        /**
         * The sort metric's type string comes from the given map; !! throws if the referenced
         * metric is absent.
         */
        fun build(resourceType: String, loggerFactory: AdapterLoggerFactory, backupScheme: CacheFileWriterScheme, metricTypeToConfiguration: Map<String, MetricConfiguration>): ResourceLimiter {
            return ResourceLimiter(
                loggerFactory,
                activeLimit,
                SortDefinition(resourceType, metricTypeToConfiguration[metricType.type]!!.metricType, sortType),
                totalLimit,
                backupScheme)
        }
    }

    fun allowResourceKindToBeRenamed(): ResourceDefinition {
        isResourceRenameAllowed = true
        return this
    }

    @Deprecated("Deprecated in favor of method which allows us to include events from collapsed resources.", ReplaceWith("collapseMetricsFromResource(resource: IExUnoResourceDefRef, includeEvents: Boolean = true)"), level = DeprecationLevel.WARNING)
    fun collapseMetricsFromResources(vararg resources: String): ResourceDefinition {
        collapseMetricsFromResources.addAll(resources)
        return this
    }

    fun collapseMetricsFromResource(resource: IExUnoResourceDefRef, includeEvents:Boolean = true): ResourceDefinition {
        // Events are collapsed only together with metrics, which keeps build's containment check
        // satisfied.
        collapseMetricsFromResources.add(resource.type)
        if (includeEvents) {
            collapseEventsFromResources.add(resource.type)
        }
        return this
    }

    internal fun typeBuilder(
        productOwner: String,
        targetProduct: String,
        dataCollectorType: String
    ): String {
        // Drops blank parts, joins the rest with underscores, turns spaces, dots and hyphens into
        // underscores, then lower-cases the result. For example, 'Team A', 'Prod', '' and
        // 'vm.host-x' give 'team_a_prod_vm_host_x'.
        val adapterResourceKindKey = listOf(productOwner, targetProduct, dataCollectorType, resourceDefinition.type)
            .filter { it.isNotBlank() }.joinToString("_")
            .replace(" ", "_")
            .replace(".", "_")
            .replace("-", "_")

        return adapterResourceKindKey.lowercase(Locale.getDefault())
    }

    internal fun build(
        productOwner: String,
        targetProduct: String,
        dataCollectorType: String
    ): ResourceConfiguration {


        // The symptom and alert IDs below are built from this key, so it must be resolved first.
        val resourceKey = this.resourceKey ?: typeBuilder(productOwner, targetProduct, dataCollectorType)

        // Unlike the key, the label leaves out the data collector type. For example, 'Team A',
        // 'Prod' and 'Host' give 'Team A Prod Host'.
        val resourceLabel = this.resourceLabel ?: listOf(productOwner, targetProduct, resourceDefinition.typeLabel)
            .filter { it.isNotBlank() }.joinToString(" ")

        // Symptoms and alerts receive the final key and the metric map as it stands now, so
        // metrics added after build are not seen here.
        val customSymptoms = this.customSymptoms.map { it.build(resourceKey, metricTypeToConfiguration) }
        val customAlerts = this.customAlerts.map { it.build(resourceKey, metricTypeToConfiguration) }

        // Custom symptom IDs must not collide with the symptoms generated from events.
        val symptomIdsOfEventConfigurations = eventTypeToConfiguration.values
            .map { SymptomConfiguration.getSymptomIdForEventConfiguration(resourceKey, it) }
            .toSet()
        // Symptoms inside custom alerts are included, so neither source may reuse the ID of a
        // symptom generated from an event.
        val idToSymptomConfigurations = (customSymptoms
                .plus(customAlerts.flatMap { it.symptomSetConfigurationNode.symptoms })
                )
                .groupBy { it.id }
        // A single overlap with an event-derived ID is enough to fail.
        val duplicateIds = idToSymptomConfigurations.keys.filter { symptomIdsOfEventConfigurations.contains(it) }
        if (duplicateIds.isNotEmpty()) {
            throw IllegalArgumentException("The ID's of the following SymptomConfigurations conflict with those of the auto-generated symptoms from EventDefinitions: ${duplicateIds.joinToString()}")
        }

        val symptomIdsFromCustomSymptoms = customSymptoms.map { it.id }.toSet()
        // Collects alert symptoms whose ID equals a standalone custom symptom's ID. For example,
        // custom symptom 'S1' and an alert whose set contains 'S1' fail, and the message lists the
        // labels found.
        val duplicateIdsAmongCustomSymptomsAndCustomAlerts = customAlerts
            .mapNotNull {
                it.symptomSetConfigurationNode.symptoms.filter { symptomConfiguration ->
                    symptomIdsFromCustomSymptoms.contains(symptomConfiguration.id)
                }.takeIf { list -> list.isNotEmpty() }
            }
            .flatten()
            .groupBy { it.id }
        if (duplicateIdsAmongCustomSymptomsAndCustomAlerts.isNotEmpty()) {
            throw IllegalArgumentException("The ID's of the following SymptomConfigurations are not unique:\n" +
                duplicateIdsAmongCustomSymptomsAndCustomAlerts.map {
                    "- ID: ${it.key}\n  - Labels: ${it.value.map { symptom ->  symptom.label }.joinToString()}"
                }.joinToString("\n"))
        }

        // Alerts made from symptoms by withCustomSymptoms are counted as well, so they may not
        // share IDs with directly added alerts.
        val duplicateAlertIds = customAlerts.groupBy { it.id  }
            .filter { it.value.size > 1 }
        if (duplicateAlertIds.isNotEmpty()) {
            throw IllegalArgumentException("Duplicate AlertDefinitions exist with the same ID's: ${duplicateAlertIds.keys.joinToString()}")
        }

        // With no usage models the configuration gets null instead of an empty capacity
        // definition.
        val capacityConfiguration = if (usageDefinitions.isNotEmpty()) CapacityDefinitionConfiguration.build(usageDefinitions, metricTypeToConfiguration) else null

        // If collapsed events exist for a resource, collapsed metrics should also exist.
        if (!collapseMetricsFromResources.containsAll(collapseEventsFromResources)){
            // Lists the event-only resource types. For example, events ['disk', 'nic'] with
            // metrics ['disk'] give [nic].
            val notCollapsed =  collapseEventsFromResources.filterNot{ collapseMetricsFromResources.contains(it) }
            throw IllegalArgumentException("Collapsed events for ${this.resourceKey} contains resources that are not present in collapsed metrics $notCollapsed. If these resources are intended to be collapsed, include them in collapseMetricsFromResources.")
        }

        // The locally resolved key, label, symptoms and alerts are passed, not the nullable fields
        // of the same names.
        return ResourceConfiguration(
            resourceKey,
            resourceLabel,
            resourceDefinition,
            relationships,
            metricTypeToConfiguration,
            eventTypeToConfiguration,
            maxObservedVariants,
            externalRelationships,
            groupArrayToDeprecatedMetrics,
            includeInManagementPack,
            resourceDefinitionReference,
            capacityConfiguration,
            customSymptoms,
            customAlerts,
            optionalRetrievalOptions,
            optionalResourceLimit,
            isResourceRenameAllowed,
            includeAdapterInstanceIdAsIdentifier,
            collapseMetricsFromResources,
            collapseEventsFromResources
        )
    }
}

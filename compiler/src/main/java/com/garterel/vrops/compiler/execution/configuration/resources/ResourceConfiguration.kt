package com.garterel.vrops.compiler.execution.configuration.resources

import com.garterel.exuno.definition.IRelationshipDefinition
import com.garterel.exuno.definition.IResourceDefinition
import com.garterel.exuno.defref.IExUnoMetricDefRef
import com.garterel.exuno.defref.IExUnoResourceDefRef
import com.garterel.exuno.result.ExUnoMetric
import com.garterel.exuno.result.ExUnoResource
import com.garterel.exuno.result.ICollectionResult
import com.garterel.exuno.result.IResource
import com.garterel.vrops.compiler.definition.resources.IDeprecatedMetricHolder
import com.garterel.vrops.compiler.definition.resources.ResourceDefinition
import com.garterel.vrops.compiler.execution.IReadOnlyCounterMetricCache
import com.garterel.vrops.compiler.execution.configuration.alerting.AlertConfiguration
import com.garterel.vrops.compiler.execution.configuration.alerting.EventConfiguration
import com.garterel.vrops.compiler.execution.configuration.alerting.SymptomConfiguration
import com.garterel.vrops.compiler.execution.configuration.capacity.CapacityDefinitionConfiguration
import com.garterel.vrops.compiler.execution.configuration.relationships.ExternalRelationship
import com.garterel.vrops.compiler.execution.configuration.relationships.InterDataProviderRelationshipConfiguration
import com.garterel.vrops.compiler.execution.configuration.relationships.InterDataProviderRelationshipConfigurations
import com.vmware.vim25.ObjectContent
import com.vmware.vrops.logging.AdapterLoggerFactory

/**
 * A holder around the [resourceDefinition] and the dynamic contents configured for the resourceDefinition.
 */
class ResourceConfiguration(
    val resourceKey: String,
    val resourceLabel: String,
    val resourceDefinition: IResourceDefinition,
    val relationships: Collection<IRelationshipDefinition>,
    val metricTypeToConfiguration: Map<String, MetricConfiguration>,
    val eventTypeToConfiguration: Map<String, EventConfiguration>,
    val maxObservedVariants: Set<IExUnoMetricDefRef>,
    val externalRelationships: Set<ExternalRelationship>,
    override val groupArrayToDeprecatedMetrics: Map<Array<String>, Set<DeprecatedMetricConfiguration>>,
    val includeInManagementPack: Boolean,
    val resourceDefinitionReference: IExUnoResourceDefRef,
    val capacityDefinitionConfiguration: CapacityDefinitionConfiguration?,
    val customSymptoms: List<SymptomConfiguration>,
    val customAlerts: List<AlertConfiguration>,
    val optionalRetrievalOptions: ResourceDefinition.OptionalRetrievalOptions,
    val optionalResourceLimit : ResourceDefinition.ResourceLimitOptions?,
    val isResourceRenameAllowed: Boolean,
    val includeAdapterInstanceIdAsIdentifier: Boolean,
    val collapseMetricsFromResources: List<String>,
    val collapseEventsFromResources: List<String>
) : IDeprecatedMetricHolder {

    /**
     * Applies the configured metric and event settings to [iResource], using [vSphereClientResults] for the
     * metrics, and returns the processed [ExUnoResource].
     */
    fun applyConfigurationToResource(
        adapterLoggerFactory : AdapterLoggerFactory,
        iResource: IResource,
        vSphereClientResults: Map<String, List<ObjectContent>>
    ): ExUnoResource {
        // The logger is fetched on every call; unknown event and metric types are only logged at
        // debug level and then dropped.
        val logger = adapterLoggerFactory.getLogger(this.javaClass)

        /* Create the evolving resource. */
        val resource = ExUnoResource(iResource)

        /* Remove metrics that should not be included in the management pack. */
        metricTypeToConfiguration.filter { !it.value.includeInManagementPack }
            .forEach { resource.removeMetric(it.key) }

        /* Process the events. */
        val processedEvents =
            resource.events.mapNotNull { event ->
                eventTypeToConfiguration[event.type]?.applyConfiguration(event) ?: null.also {

                    /* The setting was not found, log the event and skip the event from being sent. */
                    logger.debug(
                        "Encountered an event with type [${event.type}] on a ${iResource.typeLabel} resource that was not known when the management pack was built: $event"
                    )
                }
            }

        /* Process the metrics. */
        val processedMetrics = resource.metrics.mapNotNull { metric ->
            metricTypeToConfiguration[metric.type]?.applyConfigurationToMetric(metric as ExUnoMetric, vSphereClientResults)
                ?: null.also {

                    /* The setting was not found, log the metric and skip the metric from being sent. */
                    logger.debug(
                        "Encountered a metric with type [${metric.type}] on a ${iResource.typeLabel} resource that was not known when the management pack was built: $metric"
                    )
                }
        }

        /* Return the constructed ExUnoResource for the processed metrics and events. */
        return ExUnoResource(resource.type, resource.typeLabel, resource.name, processedMetrics, processedEvents)
    }

    /**
     * For each metric configuration with a custom calculation, calculate the metric from [exUnoResource] and the
     * current [collectionResult] and add the results to [exUnoResource].
     */
    fun applyCustomMetrics(
        adapterLoggerFactory : AdapterLoggerFactory,
        exUnoResource: ExUnoResource,
        collectionResult: ICollectionResult,
        vSphereClientResults: Map<String, List<ObjectContent>>,
        readOnlyCounterMetricCache : IReadOnlyCounterMetricCache
    ) {
        // Only configurations with a custom calculation contribute, and a calculation returning
        // null adds nothing, so an empty result leaves the resource's metrics unchanged.
        val customMetrics = metricTypeToConfiguration
            .values
            .mapNotNull { configuration ->
                configuration.customMetricCalculation?.calculate(
                    adapterLoggerFactory, exUnoResource,
                    collectionResult,
                    vSphereClientResults,
                    readOnlyCounterMetricCache
                )
            }

        // The custom metrics are appended after the configured ones, so calculations see the
        // resource as it stood before any of them were added, not the output of one another.
        exUnoResource.addMetrics(customMetrics)
    }

    /**
     * Returns true if this resourceDefinition has a limit associated with it.
     */
    fun hasLimit() = null != this.optionalResourceLimit

    /**
     * Splits the shared inter data provider relationships into those where this resource is the
     * parent and those where it is the child, matching on resourceKey. Relationships that name
     * this resource on neither side are ignored.
     */
    fun getRelatedInterDataProviderRelationships(
        interDataProviderRelationshipConfigurations: InterDataProviderRelationshipConfigurations
    ) : Pair<List<InterDataProviderRelationshipConfiguration>, List<InterDataProviderRelationshipConfiguration>> {
        // Fresh lists are built on each call, so the shared relationship configurations are never
        // modified.
        val children = mutableListOf<InterDataProviderRelationshipConfiguration>()
        val parents = mutableListOf<InterDataProviderRelationshipConfiguration>()

        /* Identify the parents and children */
        interDataProviderRelationshipConfigurations.relationships.forEach {
            // A relationship naming this resource as both child and parent lands only in parents,
            // because the child check runs first and the else branch is skipped.
            if(it.childResourceKey == resourceKey) {
                /* If they defined this resource as the child, then the other key is the parent. */
                parents += it
            }
            else if(it.parentResourceKey == resourceKey) {
                /* If they defined this resource as the parent, then the other resource is the
                    child. */
                children += it
            }
        }

        // The pair is ordered children first, parents second, the same order the lists are
        // declared in; callers destructuring the result must follow this order.
        return Pair(children, parents)
    }
}

package com.garterel.vrops.compiler.execution.configuration

import com.garterel.exuno.defref.IExUnoMetricDefRef
import com.garterel.exuno.defref.IExUnoResourceDefRef
import com.garterel.vrops.compiler.execution.ManagementPackConstants
import com.garterel.vrops.compiler.execution.UninitializedManagementPackConstantsException
import com.garterel.vrops.compiler.execution.configuration.collection.VSphereClientConfiguration
import com.garterel.vrops.compiler.execution.configuration.content.CustomResKndMetricConfiguration
import com.garterel.vrops.compiler.execution.configuration.content.ReportConfiguration
import com.garterel.vrops.compiler.execution.configuration.relationships.InterDataProviderRelationshipConfigurations
import com.garterel.vrops.compiler.execution.configuration.resources.CustomResourceConfiguration
import com.garterel.vrops.compiler.execution.configuration.resources.TagResourceConfiguration
import com.garterel.vrops.compiler.execution.configuration.traversal.TraversalSpecConfiguration
import com.garterel.vrops.compiler.execution.configuration.traversal.TraversalSpecExtensionConfiguration
import com.garterel.vrops.compiler.execution.configuration.user.CertificateImporter
import com.garterel.vrops.compiler.execution.configuration.user.LicensingConfiguration
import com.integrien.alive.common.adapter3.config.ResourceConfig
import com.vmware.tvs.vrealize.adapter.core.data.Resource
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection
import com.vmware.tvs.vrealize.adapter.core.extensions.suiteapi.SuiteAPIClient
import com.vmware.vim25.ObjectContent

/**
 * The primary configuration for a vROps Management Pack.
 *
 * @property [managementPackVersion] The specified version of the Management Pack.
 * @property [dataProviderConfigurations] A map of all [DataProviderConfiguration] for the product.
 * @property [customResourceConfigurations] A list of [CustomResourceConfiguration] for managing Custom Resource Kinds. Optional.
 * @property [reportConfigurations] A list of [ReportConfiguration] for the product. Optional.
 * @property [interDataProviderRelationshipConfigurations] The [InterDataProviderRelationshipConfigurations] for the product.
 * @property [licensingConfiguration] Various configurations related to handling licensing for the management pack. Optional.
 * @property [traversalSpecConfigurations] Specifies how the vCenter Live Data Adapter traverses objects and linked objects within [ManagedObjectReference].
 * @property [traversalSpecExtensionConfigurations] Specifies traversal specs for objects that previously had their traversal specs discovered through object content.
 * @property [certificateImporters] Specifies any certificate importing for the adapter. Only necessary for vCenter Live Data Adapter.
 * @property [defaultCollectionInterval] The default collection interval in minutes for the adapter to run on adapter instances.
 * @property [customResKndMetricConfigurations] Specifies any [CustomResKndMetricConfiguration]. Collected through the vRealize Ops Suite API.
 * @property [vSphereClientConfiguration] Adds features, settings, and compensation logic for working with VMware vSphere environments where the Product is an extension of vSphere.
 * @property [customLiveCollectorLogic] Custom logic to run in the live collector after the data providers have collected.
 * @property [customRelationshipLogic] Custom logic to run in the process relationship half.
 * @property [adapterDescribeVersion] The internal version of the Describe file produced by the Compiler. Only relevant to those writing the compiler.
 */
class ManagementPackConfiguration(
        override   val solutionKey: String,
        override   val productCodeNameWithSpaces: String,
        override   val productOwner: String,
        override   val targetProduct: String,
        override   val adapterKindString: String,
        override   val adapterInstanceType: String,
        override   val adapterFolderName: String,
        override   val managementPackVersion: ManagementPackVersion,
        override   val context: Context,
        override   val licensingConfiguration: LicensingConfiguration?,
        override   val dataProviderConfigurations: Map<String, DataProviderConfiguration>,
        override   val tagResourceConfigurations: Set<TagResourceConfiguration>,
        override   val interDataProviderRelationshipConfigurations: InterDataProviderRelationshipConfigurations,
        override   val resourceNotExistingLogic: (Resource, ResourceCollection, ResourceCollection, ResourceConfig, SuiteAPIClient) -> Unit,
        override   val traversalSpecConfigurations: Set<TraversalSpecConfiguration>,
        override   val traversalSpecExtensionConfigurations: Set<TraversalSpecExtensionConfiguration>,
        override   val certificateImporters: Set<CertificateImporter>,
        override   val defaultCollectionInterval: Int,
        override   val customResKndMetricConfigurations: Set<CustomResKndMetricConfiguration>,
        override   val reportConfigurations: Set<ReportConfiguration>,
        override   val vSphereClientConfiguration: VSphereClientConfiguration,
        override   val customResourceConfigurations: Set<CustomResourceConfiguration>,
        override   val autoGeneratedDashboards: Set<AutoGeneratedDashboards>,
        override   val customLiveCollectorLogic: (ResourceConfig, ResourceCollection) -> ResourceCollection,
        override   val customRelationshipLogic: (SuiteAPIClient, ResourceConfig, ResourceCollection, Map<String, List<ObjectContent>>) -> ResourceCollection,
        override   val adapterDescribeVersion: Int
) : IManagementPackConfiguration {

    class Exception(override val message: String, override val cause: Throwable?) : kotlin.Exception(message) {
        constructor(message: String) : this(message, null)
    }

    companion object {

        // Maps each data collector type to its data provider configuration
        private val TYPE_TO_DATA_PROVIDER_CONFIGURATION: Map<String, IDataProviderConfiguration> by lazy {
            ManagementPackConstants.dataProviderConfigurations().map {
                it.dataCollectorDefRef.type to it
            }.toMap()
        }

        @Throws(Exception::class)
        fun findResourceConfigurationFromReference(
                dataProviderConfigurations: Map<String, IDataProviderConfiguration>,
                resourceDefRef: IExUnoResourceDefRef
        ) =
                dataProviderConfigurations[resourceDefRef.dataCollector.type]
                        ?.let { it.resourceTypeToConfiguration?.get(resourceDefRef.type) }
                        ?: throw Exception(
                                "Unable to find a ResourceConfiguration matching the provided resource definition reference: " +
                                        "dataCollector.type: ${resourceDefRef.dataCollector.type}, " +
                                        "resource.type: ${resourceDefRef.type}"
                        )

        @Throws(Exception::class)
        fun findMetricConfigurationFromReference(
                dataProviderConfigurations: Map<String, IDataProviderConfiguration>,
                metricDefRef: IExUnoMetricDefRef
        ) =
                findResourceConfigurationFromReference(dataProviderConfigurations, metricDefRef.resource)
                        .let { rc ->
                            rc.metricTypeToConfiguration[metricDefRef.type]
                        }
                        ?: throw Exception(
                                "Unable to find a MetricConfiguration matching the provided reference: " +
                                        "dataCollector.type: ${metricDefRef.resource.dataCollector.type}, " +
                                        "resource.type: ${metricDefRef.resource.type}, " +
                                        "metric.type: ${metricDefRef.type}"
                        )

        @Throws(Exception::class, UninitializedManagementPackConstantsException::class)
        fun findResourceConfigurationFromReference(
                resourceDefRef: IExUnoResourceDefRef
        ) =
                TYPE_TO_DATA_PROVIDER_CONFIGURATION[resourceDefRef.dataCollector.type]
                        ?.let { it.resourceTypeToConfiguration?.get(resourceDefRef.type) }
                        ?: throw Exception(
                                "Unable to find a ResourceConfiguration matching the provided resource definition reference: " +
                                        "dataCollector.type: ${resourceDefRef.dataCollector.type}, " +
                                        "resource.type: ${resourceDefRef.type}"
                        )

    }
}

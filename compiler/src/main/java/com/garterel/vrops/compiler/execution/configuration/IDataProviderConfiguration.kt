/*
 * Declares the contract for one data provider's configuration at execution time. It pairs
 * read-only descriptions of resource types, configuration fields, credential sets, deprecated
 * items and error definitions with the operations of a collection cycle. Every operation takes an
 * adapter instance's ResourceConfig. getConnectionInfo yields a ConnectionInfo that
 * getDataProvider accepts, while convert and runCollection each return a ResourceCollection built
 * from the same cache, vSphere results, monitored resources and optional Suite API client. The
 * interface holds no state and fixes no call order.
 */
package com.garterel.vrops.compiler.execution.configuration

import com.garterel.exuno.DataProvider
import com.garterel.exuno.ISelfDescribingDataCollector
import com.garterel.exuno.defref.IExUnoDataCollectorDefRef
import com.garterel.exuno.defref.IExUnoErrorDefRef
import com.garterel.exuno.request.ConnectionInfo
import com.garterel.exuno.result.ICollectionResult
import com.garterel.vrops.compiler.definition.user.CollectionTimeConfiguration
import com.garterel.vrops.compiler.definition.user.ConfigurationField
import com.garterel.vrops.compiler.execution.CounterMetricCache
import com.garterel.vrops.compiler.execution.configuration.error.ErrorConfiguration
import com.garterel.vrops.compiler.execution.configuration.resources.DeprecatedResourceConfiguration
import com.garterel.vrops.compiler.execution.configuration.resources.ResourceConfiguration
import com.garterel.vrops.compiler.execution.configuration.user.CredentialSet
import com.garterel.vrops.compiler.execution.configuration.user.DeprecatedCredentialSet
import com.garterel.vrops.compiler.execution.conversion.IResourceCreator
import com.integrien.alive.common.adapter3.config.ResourceConfig
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection
import com.vmware.tvs.vrealize.adapter.core.extensions.relationships.ExternalRelationshipCollection
import com.vmware.tvs.vrealize.adapter.core.extensions.suiteapi.SuiteAPIClient
import com.vmware.vim25.ObjectContent
import java.util.concurrent.atomic.AtomicInteger

interface IDataProviderConfiguration {
    val dataCollectorDefRef: IExUnoDataCollectorDefRef
    /**
     * Each ResourceConfiguration is looked up by a String key.
     */
    val resourceTypeToConfiguration: Map<String, ResourceConfiguration>
    val adapterConfiguration: Map<String, ConfigurationField.AdapterInstance>
    val fieldsInPropertiesFile: Map<String, ConfigurationField.PropertiesFile>
    val hiddenConnectionInfoParameters: Map<String, ConfigurationField.Hidden>

    val collectionTimeConfiguration: CollectionTimeConfiguration
    val dataCollectorClassString: String
    val credentialSets: Set<CredentialSet>
    val deprecatedCredentialSets: Set<DeprecatedCredentialSet>
    val deprecatedResources: Set<DeprecatedResourceConfiguration>
    /**
     * Nullable, so an implementation may supply no resource creator here and no self-describing
     * collector below, and callers must handle null for both.
     */
    val resourceCreator: IResourceCreator?
    val selfDescribingDataCollector: ISelfDescribingDataCollector?
    val optionalExecution: Boolean
    /**
     * Maps each error definition reference to exactly one ErrorConfiguration.
     */
    val errorDefinitions: Map<IExUnoErrorDefRef, ErrorConfiguration>
    val deprecatedPropertyMapping: Map<String, String>

    /**
     * Turns one ICollectionResult into a ResourceCollection. The counter metric cache and the
     * Suite API client may be null.
     */
    fun convert(adapterInstanceResourceConfig: ResourceConfig, iCollectionResult: ICollectionResult, counterMetricCache: CounterMetricCache?, vSphereClientResults: Map<String, List<ObjectContent>>, monitoredResources: ResourceCollection,suiteAPIClient: SuiteAPIClient?): ResourceCollection

    /**
     * collectionCount is a plain Int here, unlike the AtomicInteger in runCollection, so this
     * receives a value and not the shared counter.
     */
    fun getConnectionInfo(adapterInstanceResourceConfig: ResourceConfig, collectionCount: Int): ConnectionInfo
    fun getDataProvider(adapterInstanceResourceConfig: ResourceConfig, connectionInfo: ConnectionInfo): DataProvider
    val externalRelationshipCollection: ExternalRelationshipCollection
    val validResourceKindKeys: Set<String>
    /**
     * Receives the counter as an AtomicInteger, so an implementation can read or change a count
     * the caller also holds.
     */
    fun runCollection(adapterInstanceResourceConfig: ResourceConfig, collectionCount: AtomicInteger, counterMetricCache: CounterMetricCache?, vSphereClientResults: Map<String, List<ObjectContent>>, monitoredResources: ResourceCollection, suiteAPIClient: SuiteAPIClient?):ResourceCollection
    fun formatErrorMessage(message: String): String
    fun shouldCollectDataProvider(adapterInstanceResourceConfig: ResourceConfig): Boolean
    fun cleanup(adapterInstanceResourceConfig: ResourceConfig)

}

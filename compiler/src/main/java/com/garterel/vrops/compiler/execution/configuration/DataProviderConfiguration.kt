/*
 * Configures one data collector, runs it for an adapter instance and turns its output into a
 * ResourceCollection. runCollection checks the credential type and enablement, builds connection
 * info and a collection time window, creates the collector, and collects. It aborts with a
 * CollectionException when a fatal error arrives with no resources. convert copies the result into
 * ExUno objects and drops excluded or deselected resource types. It then applies custom and
 * max-observed metrics, hands the result to a resource creator and applies per-type resource
 * limits. Last-collection files are held per adapter instance in a synchronized map that cleanup
 * clears, so the next run is again a first collection.
 */
package com.garterel.vrops.compiler.execution.configuration

import com.garterel.exuno.DataProvider
import com.garterel.exuno.IDataCollector
import com.garterel.exuno.ISelfDescribingDataCollector
import com.garterel.exuno.common.ExUnoDate
import com.garterel.exuno.common.ExUnoException
import com.garterel.exuno.definition.ICollectionResultDefinition
import com.garterel.exuno.defref.IExUnoDataCollectorDefRef
import com.garterel.exuno.defref.IExUnoErrorDefRef
import com.garterel.exuno.defref.IExUnoResourceDefRef
import com.garterel.exuno.extensions.timeseries.ExUnoTimeSeriesMetric
import com.garterel.exuno.request.ConnectionInfo
import com.garterel.exuno.result.ExUnoCollectionResult
import com.garterel.exuno.result.ExUnoEvent
import com.garterel.exuno.result.ExUnoMetric
import com.garterel.exuno.result.ExUnoRelationship
import com.garterel.exuno.result.ExUnoResource
import com.garterel.exuno.result.ICollectionResult
import com.garterel.exuno.result.IMetric
import com.garterel.exuno.result.IResource
import com.garterel.vrops.compiler.definition.resources.ResourceDefinition
import com.garterel.vrops.compiler.definition.user.CollectionTimeConfiguration
import com.garterel.vrops.compiler.definition.user.ConfigurationField
import com.garterel.vrops.compiler.execution.AdapterProperties
import com.garterel.vrops.compiler.execution.CounterMetricCache
import com.garterel.vrops.compiler.execution.IReadOnlyCounterMetricCache
import com.garterel.vrops.compiler.execution.ManagementPackConstants
import com.garterel.vrops.compiler.execution.MaxObservationRecorder
import com.garterel.vrops.compiler.execution.VRealizeLogger
import com.garterel.vrops.compiler.execution.configuration.error.ErrorConfiguration
import com.garterel.vrops.compiler.execution.configuration.relationships.ExternalRelationship
import com.garterel.vrops.compiler.execution.configuration.resources.DeprecatedResourceConfiguration
import com.garterel.vrops.compiler.execution.configuration.resources.ResourceConfiguration
import com.garterel.vrops.compiler.execution.configuration.user.CredentialSet
import com.garterel.vrops.compiler.execution.configuration.user.DeprecatedCredentialSet
import com.garterel.vrops.compiler.execution.conversion.IResourceCreator
import com.garterel.vrops.compiler.execution.conversion.ResourceCreator
import com.garterel.vrops.compiler.isExUnoTimeSeriesMetric
import com.integrien.alive.common.adapter3.IdentifierCredentialProperties
import com.integrien.alive.common.adapter3.Logger
import com.integrien.alive.common.adapter3.config.ResourceConfig
import com.integrien.alive.common.util.CommonConstants.ResourceStatusEnum
import com.vmware.tvs.vrealize.adapter.core.collection.CollectionException
import com.vmware.tvs.vrealize.adapter.core.configuration.LastCollectionPropertiesFile
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection
import com.vmware.tvs.vrealize.adapter.core.extensions.relationships.ExternalRelationshipCollection
import com.vmware.tvs.vrealize.adapter.core.extensions.resourcelimiter.CacheFileWriterScheme
import com.vmware.tvs.vrealize.adapter.core.extensions.resourcelimiter.ResourceLimiter
import com.vmware.tvs.vrealize.adapter.core.extensions.suiteapi.DtoClient
import com.vmware.tvs.vrealize.adapter.core.extensions.suiteapi.SuiteAPIClient
import com.vmware.vim25.ObjectContent
import java.io.File
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger

/**
 * All constructor data is read-only definition data. The only state that changes across calls is
 * the map of last-collection files, keyed by adapter instance resource id.
 */
class DataProviderConfiguration(
    override val dataCollectorDefRef: IExUnoDataCollectorDefRef,
    val collectionResultDefinition: ICollectionResultDefinition,
    override val dataCollectorClassString: String,
    val resourceRefToConfiguration: Map<IExUnoResourceDefRef, ResourceConfiguration>,
    override val adapterConfiguration: Map<String, ConfigurationField.AdapterInstance>,
    override val credentialSets: Set<CredentialSet>,
    override val deprecatedCredentialSets: Set<DeprecatedCredentialSet>,
    override val deprecatedResources: Set<DeprecatedResourceConfiguration>,
    override val fieldsInPropertiesFile: Map<String, ConfigurationField.PropertiesFile>,
    override val hiddenConnectionInfoParameters: Map<String, ConfigurationField.Hidden>,
    override val collectionTimeConfiguration: CollectionTimeConfiguration,
    override val resourceCreator: IResourceCreator?,
    override val selfDescribingDataCollector: ISelfDescribingDataCollector?,
    override val optionalExecution: Boolean,
    override val errorDefinitions: Map<IExUnoErrorDefRef, ErrorConfiguration>,
    override val deprecatedPropertyMapping: Map<String, String>
) : IDataProviderConfiguration {

    /**
     * Entries are created lazily by getLastCollectionPropertiesFile and removed by cleanup.
     * Whether an id is present decides whether runCollection treats a run as the first collection.
     */
    private val lastCollectionPropertiesFileMap = Collections.synchronizedMap(HashMap<Int, LastCollectionPropertiesFile>())
    /**
     * Re-keys the configurations by the resource type string of each def ref, which is what
     * collected resources carry. If two refs share a type, toMap keeps the later entry.
     */
    override val resourceTypeToConfiguration: Map<String, ResourceConfiguration> =
        resourceRefToConfiguration.map { it.key.type to it.value }.toMap()

    /**
     * Adapter-instance keys come first, then Active fields from every credential set.
     * formatErrorMessage replaces keys in this order.
     */
    val configurationKeysToLabel: List<Pair<String, String>> by lazy {
        val adapterParamsKeyToLabel = adapterConfiguration.map { it.value.dataProviderKey to it.value.label }
        val activeParamsKeyToLabel = credentialSets.flatMap {
            it.configurationFields.filterIsInstance(ConfigurationField.Active::class.java)
        }.map { it.dataProviderKey to it.label }

        adapterParamsKeyToLabel + activeParamsKeyToLabel
    }

    /**
     * Builds a mutable copy of the collector output and edits it in three steps. First it removes
     * types that are excluded or deselected, then it applies custom metrics, then it records max
     * observed metrics.
     */
    fun applyToCollectionResult(adapterInstanceResourceConfig: ResourceConfig,
                                collectionResult: ICollectionResult,
                                vSphereClientResults: Map<String, List<ObjectContent>>,
                                readOnlyCounterMetricCache: IReadOnlyCounterMetricCache): ExUnoCollectionResult {
        // The copy is made first so that removals and added metrics change ExUno objects, not the
        // collector's result.
        val exUnoCollectionResult = createExUnoCollectionResult(collectionResult)

        // Remove resources for all resource types that will not be included in the management pack at this point.
        resourceTypeToConfiguration.filterNot { (_, resourceConfig) ->
            resourceConfig.includeInManagementPack && (!resourceConfig.optionalRetrievalOptions.isOptional ||
                    shouldCollectResource(resourceConfig, adapterInstanceResourceConfig))
        }.forEach { (resourceKey, _) ->
            exUnoCollectionResult.removeResources(resourceKey)
        }

        // Metrics
        val adapterLoggerFactory = ManagementPackConstants.adapterLoggerFactory(adapterInstanceResourceConfig)
        // Only resources that survived the removal above are visited. A resource whose type has no
        // configuration is skipped by the safe call.
        for (resource in exUnoCollectionResult.resources) {
            resourceTypeToConfiguration[resource.type]?.applyCustomMetrics(
                adapterLoggerFactory,
                resource as ExUnoResource,
                exUnoCollectionResult,
                vSphereClientResults,
                readOnlyCounterMetricCache)
        }

        val maxObservationRecorder = MaxObservationRecorder(adapterInstanceResourceConfig, dataCollectorClassString, collectionResultDefinition)
        // Built from all configured types, including those removed above; the max observed metrics
        // are added to the resources of the returned result, which is what gets converted.
        val resourceTypeToMetricType = resourceTypeToConfiguration.map { (resourceType, resourceConfig) ->
            resourceType to resourceConfig.maxObservedVariants.map { it.type }
        }.toMap()
        maxObservationRecorder.updateMaxObservedMetrics(resourceTypeToMetricType, exUnoCollectionResult)

        return exUnoCollectionResult
    }

    /**
     * The cache falls back to a fresh CounterMetricCache only for applyToCollectionResult.
     * convertMetrics still receives the caller's value, which may be null.
     */
    override fun convert(adapterInstanceResourceConfig: ResourceConfig,
                         iCollectionResult: ICollectionResult,
                         counterMetricCache: CounterMetricCache?,
                         vSphereClientResults: Map<String, List<ObjectContent>>,
                         monitoredResources: ResourceCollection,
                         suiteAPIClient: SuiteAPIClient?): ResourceCollection {
        val resourceCollection = ResourceCollection()

        val exUnoCollectionResult = applyToCollectionResult(
            adapterInstanceResourceConfig,
            iCollectionResult,
            vSphereClientResults,
            counterMetricCache ?: CounterMetricCache())

        // An injected resource creator is reused as is; otherwise a new ResourceCreator is built
        // on every call for this adapter instance.
        val resourceCreator = resourceCreator ?: ResourceCreator(
            adapterLoggerFactory = ManagementPackConstants.adapterLoggerFactory(adapterInstanceResourceConfig),
            resourceTypeToConfiguration = resourceTypeToConfiguration,
            adapterKind = ManagementPackConstants.adapterKindString(),
            adapterInstanceResourceConfig = adapterInstanceResourceConfig)

        // Resources are created first. Metrics, events, relationships and errors are then
        // converted into the same collection, and limits run last, on the finished collection.
        resourceCreator.createResources(resourceCollection, exUnoCollectionResult, vSphereClientResults)
        resourceCreator.convertMetrics(resourceCollection, exUnoCollectionResult, counterMetricCache)
        resourceCreator.convertEvents(resourceCollection, exUnoCollectionResult)
        resourceCreator.convertRelationships(resourceCollection, exUnoCollectionResult)
        resourceCreator.convertErrors(resourceCollection, exUnoCollectionResult)

        // One scheme rooted at the work directory is shared by every limited resource type in this
        // call.
        val cacheFileWriterScheme = CacheFileWriterScheme(ManagementPackConstants.workDirectory())
        // hasLimit preselects the types. applyResourceLimit still returns early if
        // optionalResourceLimit is null.
        resourceTypeToConfiguration.filterValues { it.hasLimit()  }.forEach { (_, resourceConf) ->
            applyResourceLimit(resourceConf, adapterInstanceResourceConfig, monitoredResources, resourceCollection, cacheFileWriterScheme, suiteAPIClient)
        }

        return resourceCollection
    }

    /**
     * Every field adds itself to a new ConnectionInfo. This includes fields from all credential
     * sets, not only the one matching the adapter instance's credential.
     */
    override fun getConnectionInfo(adapterInstanceResourceConfig: ResourceConfig, collectionCount: Int): ConnectionInfo {
        val connectionInfo = ConnectionInfo()
        val identifierCredentialProperties = IdentifierCredentialProperties(
            ManagementPackConstants.adapterLoggerFactory(adapterInstanceResourceConfig),
            adapterInstanceResourceConfig)

        // The order is adapter-instance fields, credential-set fields, hidden parameters, then
        // properties-file fields.
        val connectionParams = listOf(
            adapterConfiguration.values,
            credentialSets.flatMap { it.configurationFields },
            hiddenConnectionInfoParameters.values,
            fieldsInPropertiesFile.values)
            .flatten()

        connectionParams.forEach { connectionInfoParam ->
            // Each kind of configuration field decides how it adds itself to the connection info.
            connectionInfoParam.updateConnectionInfo(identifierCredentialProperties, connectionInfo, collectionCount, adapterInstanceResourceConfig)
        }

        return connectionInfo
    }

    override fun getDataProvider(adapterInstanceResourceConfig: ResourceConfig, connectionInfo: ConnectionInfo): DataProvider {
        // A self-describing collector is used directly. Otherwise the class named by
        // dataCollectorClassString is loaded and created through its no-argument constructor. The
        // three reflection failures are rethrown as ExUnoException naming the class.
        val dataCollector = try {
            selfDescribingDataCollector
                ?: Class.forName(dataCollectorClassString).newInstance() as IDataCollector
        } catch (e: ClassNotFoundException) {
            throw ExUnoException("Could not find class: $dataCollectorClassString", e)
        } catch (e: InstantiationException) {
            throw ExUnoException("Could not instantiate class: $dataCollectorClassString", e)
        } catch (e: IllegalAccessException) {
            throw ExUnoException("Could not access class: $dataCollectorClassString", e)
        }

        val adapterLoggerFactory = ManagementPackConstants.adapterLoggerFactory(adapterInstanceResourceConfig)
        // The logger is taken for the collector's runtime class, not for this class.
        val vRealizeLogger = VRealizeLogger(adapterLoggerFactory.getLogger(dataCollector::class.java))

        return DataProvider(
            "",
            dataCollector,
            connectionInfo,
            vRealizeLogger
        )
    }

    /**
     * This is a getter, so each access builds a new collection. Only types included in the
     * management pack contribute, each relationship tagged with its type's resource key.
     */
    override val externalRelationshipCollection: ExternalRelationshipCollection get() {
        val externalRelationshipCollection = ExternalRelationshipCollection()
        resourceTypeToConfiguration.filterValues { it.includeInManagementPack }
            .forEach { (_, resourceConfig) ->
                resourceConfig.externalRelationships.forEach {
                    ExternalRelationship.addToExternalRelationshipCollection(
                        externalRelationship = it,
                        resourceKind = resourceConfig.resourceKey,
                        externalRelationshipCollection = externalRelationshipCollection)
                }
            }
        return externalRelationshipCollection
    }

    /**
     * Recomputed on each access; keys of excluded types are left out and duplicates collapse in
     * the set.
     */
    override val validResourceKindKeys: Set<String> get() {
        return resourceTypeToConfiguration
            .values
            .filter { it.includeInManagementPack }
            .map { it.resourceKey }
            .toSet()
    }

    /**
     * Both the credential check and the enablement check must pass. The credential check runs
     * first and short-circuits.
     */
    override fun shouldCollectDataProvider(adapterInstanceResourceConfig: ResourceConfig): Boolean {
        return credentialsAreAcceptable(adapterInstanceResourceConfig) &&
            dpIsEnabled()
    }

    /**
     * With PROPERTIES, a missing AdapterProperties instance or a null enabled list means the
     * resource is collected. Otherwise it is collected only if listed. With
     * ADVANCED_CONFIGURATION, the answer is the adapter instance's boolean identifier under the
     * key built by createKey.
     */
    private fun shouldCollectResource(resourceConfiguration: ResourceConfiguration, adapterInstanceResourceConfig: ResourceConfig): Boolean {
        return when (resourceConfiguration.optionalRetrievalOptions.retrievalSelectorLocation) {
            ResourceDefinition.RetrievalSelectorLocation.PROPERTIES -> {
                val resourcesToCollect = AdapterProperties.instance?.enabledResources ?: return true

                resourcesToCollect.contains(resourceConfiguration.resourceDefinitionReference)
            }
            ResourceDefinition.RetrievalSelectorLocation.ADVANCED_CONFIGURATION -> {
                val propertiesKey = resourceConfiguration.optionalRetrievalOptions.createKey(resourceConfiguration)
                val identifierCredentialProperties = IdentifierCredentialProperties(
                    ManagementPackConstants.adapterLoggerFactory(adapterInstanceResourceConfig),
                    adapterInstanceResourceConfig)
                identifierCredentialProperties.getBooleanIdentifier(propertiesKey)
            }
        }
    }

    /**
     * Accepts the instance's credential key if it matches any current or deprecated credential set
     * key. Example: key "token" with no set keyed "token" gives false.
     */
    private fun credentialsAreAcceptable(adapterInstanceResourceConfig: ResourceConfig): Boolean {
        val credentialType = adapterInstanceResourceConfig.resourceCredential.credentialKey
        if (credentialSets.any { it.key == credentialType }) {
            return true
        }
        if (deprecatedCredentialSets.any { it.key == credentialType }) {
            return true
        }
        return false
    }

    /**
     * When there is no AdapterProperties instance or no enabled list, every data provider counts
     * as enabled.
     */
    private fun dpIsEnabled(): Boolean {
        val dpsToCollect = AdapterProperties.instance?.enabledDataProviders ?: return true

        return dpsToCollect.contains(dataCollectorDefRef)
    }

    /**
     * Resources and relationships are wrapped in ExUno types, and errors are copied unchanged.
     * Events travel inside each resource.
     */
    private fun createExUnoCollectionResult(iCollectionResult: ICollectionResult): ExUnoCollectionResult {
        val exUnoCollectionResult = ExUnoCollectionResult()
        exUnoCollectionResult.addResources(iCollectionResult.resources.map { createExUnoResource(it) })
        exUnoCollectionResult.addRelationships(iCollectionResult.relationships.map { ExUnoRelationship(it) })
        exUnoCollectionResult.addErrors(iCollectionResult.errors)
        return exUnoCollectionResult
    }

    /**
     * A null resource raises IllegalArgumentException. Each metric is wrapped as a time-series or
     * a plain metric, depending on isExUnoTimeSeriesMetric.
     */
    private fun createExUnoResource(iResource: IResource?): ExUnoResource {
        if (iResource == null) {
            throw IllegalArgumentException("Cannot create an ExUnoResource from an empty IResource.")
        }

        val events = iResource.events.map { ExUnoEvent(it) }
        val metrics = iResource.metrics.map {
            if (it.isExUnoTimeSeriesMetric()) {
                ExUnoTimeSeriesMetric(it) as IMetric
            } else {
                ExUnoMetric(it) as IMetric
            }
        }

        return ExUnoResource(
            iResource.type,
            iResource.typeLabel,
            iResource.name,
            metrics,
            events)
    }

    /**
     * The order matters. The first-collection flag must be read before the file lookup inserts an
     * entry. The new collection time is stored only after convert returns, so a thrown error
     * leaves the previous time in place for the next window.
     */
    @Throws(ExUnoException::class, CollectionException::class)
    override fun runCollection(
        adapterInstanceResourceConfig: ResourceConfig,
        collectionCount: AtomicInteger,
        counterMetricCache: CounterMetricCache?,
        vSphereClientResults: Map<String, List<ObjectContent>>,
        monitoredResources: ResourceCollection,
        suiteAPIClient: SuiteAPIClient?
    ): ResourceCollection {
        val logger = ManagementPackConstants.adapterLoggerFactory(adapterInstanceResourceConfig).getLogger(this::class.java)

        // An empty collection is returned rather than an error when the credential type is not
        // accepted or the provider is disabled.
        if (!shouldCollectDataProvider(adapterInstanceResourceConfig)) {
            logger.debug("Determined that we should not collect from ${dataCollectorDefRef.type}. If this is in error, enable it in the properties " +
                " file and verify that you are using the appropriate credential type.")
            return ResourceCollection()
        }

        val connectionInfo = getConnectionInfo(adapterInstanceResourceConfig, collectionCount.get())
        // Must precede the next line, which adds the map entry and would make every run look like
        // a repeat.
        val firstCollection = !lastCollectionPropertiesFileMap.containsKey(adapterInstanceResourceConfig.resourceId)
        val lastCollectionPropertiesFile = getLastCollectionPropertiesFile(adapterInstanceResourceConfig)
        val currentTime = addCollectionTimesToConnectionInfo(logger, firstCollection, lastCollectionPropertiesFile, connectionInfo)

        val dataProvider = getDataProvider(adapterInstanceResourceConfig, connectionInfo)

        logger.info("Attempting collection on data provider $dataCollectorClassString")

        val collectionResult = dataProvider.collect()

        // A fatal error aborts only when no resources came back. With resources present, the
        // errors flow through convert like any other errors.
        if (collectionResult.hasFatalError() && collectionResult.resources.isEmpty()) {
            val fatalError = collectionResult.errors.first { it.isFatal }

            val fatalStackTraceException = Exception(fatalError.stackTrace)
            // A recommendation, when present, is appended after a single space.
            val fatalMessage = fatalError.message + if (fatalError.hasRecommendation()) " ${fatalError.recommendation}" else ""

            // Replaces configuration keys in the message with their user-facing labels before
            // logging and throwing.
            val message = formatErrorMessage(fatalMessage)
            logger.error("An unexpected exception was caught while collecting against data collector [$dataCollectorClassString]: $message")
            logger.debug("An unexpected exception was caught while collecting against data collector [$dataCollectorClassString]: $message", fatalStackTraceException)
            throw CollectionException(message, fatalStackTraceException)
        }

        val resourceCollection = convert(adapterInstanceResourceConfig, collectionResult, counterMetricCache, vSphereClientResults, monitoredResources, suiteAPIClient)

        // Stores the time captured before collecting. Under the default window, the next run
        // starts where this window ended.
        lastCollectionPropertiesFile.lastCollectionTimeInMillis = currentTime

        return resourceCollection
    }

    override fun formatErrorMessage(message: String): String {
        // Note: We need to replace the property keys with their labels.
        var formattedMessage = message
        // Each key becomes a word-bounded regex. Example: key "host" with label "Host Name" turns
        // "host unreachable" into "Host Name unreachable", but leaves "hostname" untouched.
        for ((key, label) in configurationKeysToLabel) {
            val keyAsRegex = String.format("\\b%s\\b", key)
            formattedMessage = formattedMessage.replace(keyAsRegex.toRegex(), label)
        }
        return formattedMessage
    }

    /**
     * Returns the current time so the caller can persist it. Default windows: a last time of 1000
     * at current time 5000 gives 1000 to 5000, and a first collection gives one month ago to now.
     * A configured timeComputation receives null on the first run, and a null result falls back to
     * the default.
     */
    private fun addCollectionTimesToConnectionInfo(
        logger: Logger,
        firstCollection: Boolean,
        lastCollectionPropertiesFile: LastCollectionPropertiesFile,
        connectionInfo: ConnectionInfo
    ): Long {
        // On the first collection the stored time is ignored, so the freshly created file does not
        // shrink the window to almost nothing.
        val lastTime: Long? = if (firstCollection) {
            null
        } else {
            lastCollectionPropertiesFile.lastCollectionTimeInMillis
        }

        val currentCollectionTime = System.currentTimeMillis()
        val (startTime, endTime) = collectionTimeConfiguration.timeComputation?.invoke(lastTime, currentCollectionTime)
            ?: if (lastTime != null) {
                lastTime to currentCollectionTime
            } else {
                logger.debug("First collection - collecting from the past month.")
                ExUnoDate.Time.ONE_MONTH_AGO.millisecondsSinceEpoch to currentCollectionTime
            }

        // Start and end are sent as decimal millisecond strings, and only when the matching field
        // is configured.
        collectionTimeConfiguration.startTimeField?.let {
            connectionInfo.add(it.dataProviderKey, "$startTime")
        }

        collectionTimeConfiguration.endTimeField?.let {
            connectionInfo.add(it.dataProviderKey, "$endTime")
        }

        return currentCollectionTime
    }

    /**
     * Creates the file holder on the first request for a resource id and returns the stored one
     * afterwards. The entry exists at the final lookup because it was either already present or
     * just added.
     */
    private fun getLastCollectionPropertiesFile(adapterInstanceResourceConfig: ResourceConfig): LastCollectionPropertiesFile {
        if (!lastCollectionPropertiesFileMap.containsKey(adapterInstanceResourceConfig.resourceId)) {
            val adapterLoggerFactory = ManagementPackConstants.adapterLoggerFactory(adapterInstanceResourceConfig)
            val firstTimeCollection = System.currentTimeMillis()
            lastCollectionPropertiesFileMap[adapterInstanceResourceConfig.resourceId] = LastCollectionPropertiesFile(
                adapterLoggerFactory, firstTimeCollection, adapterInstanceResourceConfig.resourceId, ManagementPackConstants.workDirectory()
            )
        }

        return lastCollectionPropertiesFileMap[adapterInstanceResourceConfig.resourceId]!!
    }

    /**
     * Builds the type's limiter, prunes and updates the converted collection against the monitored
     * resources, and then marks the resources the limiter reports as inactive. Counts are logged
     * before and after.
     */
    fun applyResourceLimit(resourceConf: ResourceConfiguration,
                           adapterInstanceResourceConfig: ResourceConfig,
                           monitoredResources: ResourceCollection,
                           resourceCollection: ResourceCollection,
                           cacheFileWriterScheme: CacheFileWriterScheme,
                           suiteAPIClient: SuiteAPIClient?) {

        val logger = ManagementPackConstants.adapterLoggerFactory(adapterInstanceResourceConfig).getLogger(this::class.java)
        logger.debug("Initial ${resourceConf.resourceKey} -- MonitoredResources: ${monitoredResources.getResourcesOfKind(resourceConf.resourceKey).size} " +
            "-- ExUno: ${resourceCollection.getResourcesOfKind(resourceConf.resourceKey).size}")

        val resourceLimit = resourceConf.optionalResourceLimit
        if (resourceLimit == null) {
            logger.warn("Skipping resource limiting because no limit options are available.")
            return
        }
        val getResourceLimiter = resourceLimit.resourceLimiterFun
        // A null client only produces a warning. DtoClient then receives a null client.
        if (suiteAPIClient == null) {
            logger.warn("suiteAPI when applying resource limit was null.")
        }
        val resourceLimiterDefinition = getResourceLimiter(adapterInstanceResourceConfig, cacheFileWriterScheme, logger)
        val resourceLimiter: ResourceLimiter = resourceLimiterDefinition.build(
            resourceConf.resourceKey,
            ManagementPackConstants.adapterLoggerFactory(adapterInstanceResourceConfig),
            cacheFileWriterScheme,
            resourceConf.metricTypeToConfiguration
        ).also {
            it.setDtoClient(DtoClient(ManagementPackConstants.adapterLoggerFactory(adapterInstanceResourceConfig), suiteAPIClient?.getClient()))
        }

        // Both steps receive the converted and monitored collections and run in this order.
        resourceLimiter.removeNonExistingResources(resourceCollection, monitoredResources)
        resourceLimiter.updateResources(resourceCollection, monitoredResources)

        logger.debug("marking inactive ${resourceLimiter.inactiveResources.size} resources.")
        // Each inactive resource gets a no-data-receiving status whose message cites the limit.
        // For example, with activeLimit 100 it reads "outside of the top 100 resources".
        resourceLimiter.inactiveResources.forEach { inactiveResource ->
                logger.debug("${inactiveResource.resourceId} is going to be set to inactive")
                inactiveResource.setStatus(ResourceStatusEnum.RESOURCE_STATUS_NO_DATA_RECEIVING,
                    "The ${resourceConf.resourceKey} is outside of the top ${resourceLimiterDefinition.activeLimit} resources and will not be updated.")
            }

        logger.debug("After Limiting ${resourceConf.resourceKey} -- MonitoredResources: ${monitoredResources.getResourcesOfKind(resourceConf.resourceKey).size} " +
            "-- ExUno: ${resourceCollection.getResourcesOfKind(resourceConf.resourceKey).size}")
    }

    /**
     * Removing the map entry makes the next runCollection for this instance a first collection
     * with the one-month window. The max observation file is then deleted if present.
     */
    override fun cleanup(adapterInstanceResourceConfig: ResourceConfig) {
        lastCollectionPropertiesFileMap.remove(adapterInstanceResourceConfig.resourceId)

        val logger = ManagementPackConstants.adapterLoggerFactory(adapterInstanceResourceConfig).getLogger(this::class.java)

        val observationFilePath = MaxObservationRecorder.getFilePath(
            adapterInstanceResourceConfig,
            dataCollectorClassString
        )
        // A missing file ends cleanup quietly. InterruptedException is rethrown, while other
        // failures only produce a debug log.
        try {
            val observationFile = File(observationFilePath)
            if (!observationFile.exists()) {
                return
            }

            if (observationFile.delete()) {
                logger.debug("Successfully deleted file [$observationFilePath].")
            } else {
                logger.debug("Unable to delete file [$observationFilePath].")
            }
        } catch (e: InterruptedException) {
            throw e
        } catch (e: Exception) {
            logger.debug("Unable to delete file [$observationFilePath].")
        }
    }
}

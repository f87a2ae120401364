package com.garterel.vrops.compiler.execution

import com.garterel.vrops.compiler.execution.configuration.IManagementPackConfiguration
import com.garterel.vrops.compiler.execution.configuration.user.CertificateImporter
import com.garterel.vrops.compiler.execution.configuration.user.LicensingConfiguration
import com.garterel.vrops.compiler.execution.configuration.user.Suite
import com.garterel.vrops.compiler.execution.conversion.connectionInfoFromAdapterInstance
import com.garterel.vropscertificatechecker.CertificateChecker
import com.garterel.vropscertificatechecker.TargetSpecificCertificate
import com.garterel.vropscertificatechecker.TrustStoreMetadata
import com.integrien.alive.common.adapter3.CheckCertificateParam
import com.integrien.alive.common.adapter3.CheckCertificateResult
import com.integrien.alive.common.adapter3.IdentifierCredentialProperties
import com.integrien.alive.common.adapter3.ResourceKey
import com.integrien.alive.common.adapter3.ResourceStatus
import com.integrien.alive.common.adapter3.config.ResourceConfig
import com.vmware.tvs.vrealize.adapter.core.Adapter
import com.vmware.tvs.vrealize.adapter.core.LicenseComputation
import com.vmware.tvs.vrealize.adapter.core.collection.historical.HistoricalCollector
import com.vmware.tvs.vrealize.adapter.core.collection.live.LiveCollector
import com.vmware.tvs.vrealize.adapter.core.configuration.Constants
import com.vmware.tvs.vrealize.adapter.core.discovery.Discoverer
import com.vmware.tvs.vrealize.adapter.core.licensing.DLFSet
import com.vmware.tvs.vrealize.adapter.core.licensing.ModuleType
import com.vmware.tvs.vrealize.adapter.core.test.Tester
import java.io.File
import java.nio.file.Paths
import java.util.concurrent.atomic.AtomicInteger

/**
 * The executor is how we tell the adapter "hey, run this". It knows how a given data provider knows how to interact
 * with  the resources specified in the ManagementPackConfiguration.
 *
 * @property managementPackConfiguration The configuration used for this particular execution.
 */
abstract class ManagementPackExecutor(
    val instanceName: String? = null,
    val instanceIdInExecutor: Int?= null
) : Adapter(instanceName, instanceIdInExecutor) {

    // Property to track a collection count for the metric provider
    private val collectionCounter = AtomicInteger(0)

    private var adapterInstanceResourceConfig: ResourceConfig? = null

    /**
     * The cache for all the counter metric calculation.
     */
    private val counterMetricCache = CounterMetricCache()

    /**
     * The configuration of the management pack run by this executor.
     */
    abstract val managementPackConfiguration: IManagementPackConfiguration

    /**
     * A string that represents the conf directory of the adapter instance on the server.
     */
    val confDirectory: String by lazy { "${Constants.getAdapterHome()}$adapterFolderName${File.separator}conf${File.separator}" }

    /**
     * A string that represents the folder name of the adapter inside $VROPS_INSTALL_DIR$\adapters.
     */
    val adapterFolderName: String by lazy {managementPackConfiguration.adapterFolderName}

    /**
     * Resolved lazily and only on first use, so an adapter without licensing configuration fails
     * with IllegalStateException only when a licensing member is accessed.
     */
    private val licensingConfiguration: LicensingConfiguration by lazy { managementPackConfiguration.licensingConfiguration ?: throw IllegalStateException("Licensing configuration must be present in a licensed adapter") }

    protected open val solutionName: String
        get() = "VMware Aria Operations Management Pack for ${managementPackConfiguration.productCodeNameWithSpaces}"

    /**
     * Provides the DLFSets that are allowable for the particular solution.
     *
     * @returns: The set of allowable DLFSets for this adapter
     */
    override fun getAllowedDLFs(): Set<DLFSet> {
        val suiteSet = when (licensingConfiguration.suite)
        {
            Suite.ENTERPRISE -> DLFSet.ENTERPRISE_v2
            Suite.ADVANCED -> DLFSet.ADVANCED_v2
        }

        // Every result holds the single management pack set plus exactly one suite set; modules
        // below may add one or two more.
        val retval = mutableSetOf<DLFSet>(
            DLFSet.SINGLE_MANAGEMENT_PACK_v2,
            suiteSet
            )

        var module = licensingConfiguration.module

        when (module) {
            ModuleType.NETWORK ->  retval.add(DLFSet.MODULE_NETWORKS_v2)
            ModuleType.VIRTUALIZATION_AND_CONTAINER -> retval.add(DLFSet.MODULE_VIRTUALIZATION_CONTAINERS_v2)
            // The connector module grants two sets, both the connectors module and manager of
            // managers.
            ModuleType.CONNECTOR -> {
                retval.add(DLFSet.MODULE_CONNECTORS_v2)
                retval.add(DLFSet.MANAGER_OF_MANAGERS_v2)
            }
            ModuleType.DATABASE -> retval.add(DLFSet.MODULE_DATABASES_v2)
            ModuleType.APPLICATION -> retval.add(DLFSet.MODULE_APPLICATIONS_v2)
            else -> {}
        }

        return retval
    }

    open fun getAllowableResourceKinds() : Collection<String>
    {
        // Resource kind keys are merged across all data providers and de-duplicated before being
        // returned as a list.
        val resourceKinds = managementPackConfiguration.dataProviderConfigurations.values.map { provider -> provider.validResourceKindKeys }.flatten().toSet()

        return resourceKinds.toMutableList()
    }

    override fun configure(resourceStatus: ResourceStatus?, adapterInstanceResourceConfig: ResourceConfig) {
        initializeConstants(adapterInstanceResourceConfig)
        logger.debug("Configuring for adapter $adapterInstanceResourceConfig")
        // Kept so that onDiscard can clean up data providers for this instance later.
        this.adapterInstanceResourceConfig = adapterInstanceResourceConfig
        // Properties are reloaded after the instance config is stored, so later collections start
        // from the configured values.
        AdapterProperties.reload(adapterLoggerFactory, managementPackConfiguration)
    }

    override fun getLicenseComputation(): LicenseComputation {
        return licensingConfiguration.individual.getLicenseComputation(managementPackConfiguration)
    }

    protected open fun getModule(): ModuleType {
        return licensingConfiguration.module
    }

    /**
     * Sets the management pack constants once and, when an adapter instance is given, its logger factory.
     */
    private fun initializeConstants(adapterInstanceResourceConfig: ResourceConfig?) {
        // Constants are only set if absent, so repeated calls from configure, discovery and
        // collection keep the first values.
        ManagementPackConstants.setIfAbsent(
            confDirectory = confDirectory,
            workDirectory = workDirectoryPath,
            adapterKindString = managementPackConfiguration.adapterKindString,
            dataProviderConfigurations = managementPackConfiguration.dataProviderConfigurations.values,
            tagResourceConfigurations = managementPackConfiguration.tagResourceConfigurations)

        // Everything past this point needs logger configuration
        if(adapterInstanceResourceConfig == null)
            // Without an adapter instance there is nothing to configure the logger factory
            // against, so only the constants above are set.
            return

        ManagementPackConstants.setLoggerFactory(adapterLoggerFactory, adapterInstanceResourceConfig)
    }

    override fun getAutoDiscoveryEnabled(resourceStatus: ResourceStatus?, adapterInstanceResourceConfig: ResourceConfig): Boolean {
        // The constants must be initialized before the identifier properties are read;
        // auto-discovery defaults to true when support_autodiscovery is absent.
        initializeConstants(adapterInstanceResourceConfig)
        val properties = IdentifierCredentialProperties(adapterLoggerFactory, adapterInstanceResourceConfig)
        return properties.getBooleanIdentifier("support_autodiscovery", true)
    }

    override fun getDiscoverer(resourceStatus: ResourceStatus?, adapterInstanceResourceConfig: ResourceConfig?) : Discoverer {
        initializeConstants(adapterInstanceResourceConfig)
        // The same collection counter is shared with the live collector and reset on discard.
        return AdapterDiscoverer(adapterLoggerFactory, managementPackConfiguration.dataProviderConfigurations.values, collectionCounter)
    }

    override fun getHistoricalDataCollector(resourceStatus: ResourceStatus?, adapterInstanceResourceConfig: ResourceConfig?) : HistoricalCollector? {
        // No historical data by default
        return null
    }

    /**
     * Creates the live data collector for the given adapter instance, which must not be null.
     */
    override fun getLiveDataCollector(resourceStatus: ResourceStatus?, adapterInstanceResourceConfig: ResourceConfig?) : LiveCollector {
        initializeConstants(adapterInstanceResourceConfig)
        // The adapter instance config must be non-null here; a null value throws a
        // NullPointerException at this call.
        return AdapterLiveCollector(managementPackConfiguration, adapterInstanceResourceConfig!!, suiteAPIClient, collectionCounter, counterMetricCache)
    }

    override fun onCheckCertificate(checkCertificateParam: CheckCertificateParam?): CheckCertificateResult {
        // If the param is null or there's no importer configured, bail out
        if (checkCertificateParam == null || managementPackConfiguration.certificateImporters.isEmpty()) {
            // Without a param or without importers there is nothing to compile, so the base class
            // decides the result.
            return super.onCheckCertificate(checkCertificateParam)
        }

        // Get us an identifier credential properties
        val identifierCredentialProperties = IdentifierCredentialProperties(adapterLoggerFactory, checkCertificateParam.adapterConfig.adapterInstResource)

        val connectionInfoFromAdapterInstance = connectionInfoFromAdapterInstance(checkCertificateParam.adapterConfig.adapterInstResource)

        // Compile the TSCs
        val compiledCertificates = LinkedHashSet<TargetSpecificCertificate>()
        for(certificateImporter in managementPackConfiguration.certificateImporters) {
            // Dynamic importers are always skipped when FIPS mode is on; static importers are
            // always attempted regardless of FIPS mode.
            val shouldImport = when(certificateImporter) {
                // Never import if FIPS is enabled
                is CertificateImporter.Dynamic -> if(Constants.FIPS_MODE_ENABLED) false else certificateImporter.shouldImport(logger, connectionInfoFromAdapterInstance)
                is CertificateImporter.Static -> true
            }

            if(!shouldImport) {
                if (Constants.FIPS_MODE_ENABLED) logger.debug("FIPS Mode is enabled. Certificate importing is disabled.")
                else logger.debug("Conditions for certificate import not met, won't import certificate.")
                continue
            }

            // A failure in one importer is logged and the loop moves on, so one bad importer never
            // prevents the others from contributing certificates.
            try {
                val targetSpecificCertificate = certificateImporter.makeTargetSpecificCertificate(confDirectory, identifierCredentialProperties)
                // Duplicates are rejected by the set's equality, so a second importer producing an
                // equal certificate is logged and skipped rather than added twice.
                if(!compiledCertificates.add(targetSpecificCertificate)) {
                    logger.debug("A certificate matching thumbprint of $targetSpecificCertificate was already scheduled to be added to the platform's certificate truststore")
                } else {
                    logger.debug("Planning to add $targetSpecificCertificate to the platform's certificate truststore")
                }
            }
            catch (exception: Exception) {
                logger.warn("Encountered an exception when attempting to create TargetSpecificCertificate with message: ${exception.message}", exception)
            }
        }

        // If every importer was skipped or failed, fall back to the base class behaviour instead
        // of running the checker with nothing to add.
        if(compiledCertificates.isEmpty()) {
            logger.warn("Unable to successfully obtain any expected certificates that could be added to the platform's truststore")
            return super.onCheckCertificate(checkCertificateParam)
        }

        // Set up the Trust Store Metadata for the platform's truststore and password
        val baseOfTruststorePath = System.getProperty("VCOPS_DATA_VCOPS")

        // Both the truststore and its password file sit under the VCOPS_DATA_VCOPS system
        // property, e.g. <base>/user/conf/ssl/tcserver.truststore and
        // <base>/user/conf/ssl/storePass.properties.
        val trustStorePath = Paths.get(baseOfTruststorePath, "user", "conf", "ssl", "tcserver.truststore")
        val trustStorePasswordPath = Paths.get(baseOfTruststorePath, "user", "conf", "ssl", "storePass.properties")
        val trustStoreMetaData = TrustStoreMetadata(trustStorePath, trustStorePasswordPath)

        // Construct and use a CertificateChecker
        val certificateChecker = CertificateChecker(compiledCertificates, trustStoreMetaData, adapterLoggerFactory)
        // Only reached with at least one compiled certificate; the checker gets the de-duplicated
        // set in the order the importers were listed, since a LinkedHashSet keeps insertion order.
        return certificateChecker.check(checkCertificateParam.adapterConfig, certificateMap)
    }

    override fun getTester(resourceStatus: ResourceStatus?, adapterInstanceResourceConfig: ResourceConfig?) : Tester {
        return AdapterTester(adapterLoggerFactory, managementPackConfiguration.dataProviderConfigurations.values)
    }

    override fun needRediscovery(adapterInstanceResource: ResourceConfig?, resourceConfigs: Collection<ResourceConfig>?): Boolean {
        // Rediscovery is requested whenever any resource kind may be renamed, independent of the
        // passed resources.
        return resourcesAllowedToBeRenamed.isNotEmpty()
    }

    override fun getAdapterDirectory(): String {
        return managementPackConfiguration.adapterFolderName
    }

    override fun getLicenseKey(): String {
        return licensingConfiguration.licenseKey
    }

    override fun getSolutionId(): String {
        return managementPackConfiguration.adapterKindString
    }

    override fun onCollect(adapterInstanceResource: ResourceConfig, resourceConfigs: Collection<ResourceConfig>) {
        AdapterProperties.reload(adapterLoggerFactory, managementPackConfiguration)
        // Properties are reloaded on each collection so changed limits apply without
        // reconfiguring; 500 is used for either limit when no properties instance is available.
        this.maximumRelationshipsPerCollection = AdapterProperties.instance?.maxRelationshipsPerCollection ?: 500
        this.maximumEventsPerCollection = AdapterProperties.instance?.eventCeiling ?: 500
        return super.onCollect(adapterInstanceResource, resourceConfigs)
    }

    override fun onDiscard() {
        super.onDiscard()

        // Reset collection counter
        collectionCounter.set(0)

        // Clean up data providers
        val resourceConfig = adapterInstanceResourceConfig ?: return
        // Data providers are only cleaned up for an instance that was configured and has a
        // resource id; otherwise discard stops after resetting the counter.
        if(resourceConfig.resourceId == null) return
        managementPackConfiguration.dataProviderConfigurations.values.forEach { provider ->
            provider.cleanup(resourceConfig)
        }
    }

    /**
     * Indicates whether a topological resource is allowed to be renamed.
     *
     * @param resourceKey Resource key for which a check needs to be made
     * @returns `true` when this resource is allowed to be renamed; otherwise `false`
     */
    override fun isResourceRenameAllowed(resourceKey: ResourceKey?): Boolean {
        // A null key delegates to the base class's no-argument check instead of consulting the
        // rename set.
        if (resourceKey == null) {  // No key: use the no-argument check
            return isResourceRenameAllowed()
        }

        // Matching is by resource kind: the set holds the resource keys of rename-enabled resource
        // configurations, compared against the kind of the given key.
        return resourcesAllowedToBeRenamed.contains(resourceKey.resourceKind)
    }

    /**
     * Resources that are allowed to be renamed.
     */
    private val resourcesAllowedToBeRenamed: Set<String> by lazy {
        // Computed once on first use from every data provider; duplicates across providers
        // collapse in the set.
        managementPackConfiguration.dataProviderConfigurations.values.flatMap { dataProvider ->
            dataProvider.resourceTypeToConfiguration.values.asIterable()
                .filter { resourceConfig -> resourceConfig.isResourceRenameAllowed }
                .map { resourceConfig -> resourceConfig.resourceKey }
        }.toSet()
    }

}

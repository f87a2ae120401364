/*
 * Adapts a management pack configuration to the UnlicensedAdapter lifecycle. Each platform
 * callback (configure, discovery, live collection, testing, certificate checks and discard) builds
 * its helper from managementPackConfiguration. initializeConstants runs before the configure,
 * auto-discovery, discoverer and live-collector callbacks do their work, so
 * ManagementPackConstants and its logger factory are filled first. One AtomicInteger is handed to
 * both the discoverer and the live collector, and onDiscard resets it to zero. Certificate checks
 * gather certificates from the configured importers, skipping dynamic importers in FIPS mode, and
 * pass them to CertificateChecker with the platform truststore location.
 */
package com.garterel.vrops.compiler.execution

import com.garterel.vrops.compiler.execution.configuration.IManagementPackConfiguration
import com.garterel.vrops.compiler.execution.configuration.user.CertificateImporter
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
import com.vmware.tvs.vrealize.adapter.core.UnlicensedAdapter
import com.vmware.tvs.vrealize.adapter.core.collection.historical.HistoricalCollector
import com.vmware.tvs.vrealize.adapter.core.collection.live.LiveCollector
import com.vmware.tvs.vrealize.adapter.core.configuration.Constants
import com.vmware.tvs.vrealize.adapter.core.discovery.Discoverer
import com.vmware.tvs.vrealize.adapter.core.test.Tester
import java.io.File
import java.nio.file.Paths
import java.util.concurrent.atomic.AtomicInteger

/**
 * Subclasses provide managementPackConfiguration, and the lazy properties below read it on first
 * access.
 */
abstract class UnlicensedManagementPackExecutor(val instanceName: String? = null, val instanceIdInExecutor : Int? = null) : UnlicensedAdapter(instanceName,instanceIdInExecutor) {
    /**
     * Stored by configure and read by onDiscard, where null makes onDiscard skip data-provider
     * cleanup.
     */
    private var adapterInstanceResourceConfig: ResourceConfig? = null
    abstract val managementPackConfiguration : IManagementPackConfiguration
    /**
     * One cache instance is handed to every live collector this executor creates, so its entries
     * outlive any single collector.
     */
    private val counterMetricCache = CounterMetricCache()
    //shared between the discoverer and the live collector
    private val collectionCounter: AtomicInteger = AtomicInteger(0)

    /**
     * Resolved once on first use; later changes to the configuration's folder name are not seen
     * here.
     */
    val adapterFolderName : String by lazy { managementPackConfiguration.adapterFolderName }

    /**
     * String representing the path to the 'conf' directory of the Adapter
     */
    val confDirectory : String by lazy {
         // No separator is inserted between the adapter home and the folder name, so for home
         // "/h/" and folder "mp" the result is "/h/mp/conf/" on a system where File.separator is
         // "/".
         Constants.getAdapterHome()+adapterFolderName+ File.separator+"conf"+ File.separator
    }

    /**
     * Only the resources that are rename-able must be rediscovered
     */
    private val resourcesAllowedToBeRenamed : Set<String> by lazy {
        // Holds the resourceKey of every resource configuration, across all data providers, that
        // allows renaming; duplicates across providers collapse in the set.
        managementPackConfiguration.dataProviderConfigurations.values
                .flatMap { dataProviderConfiguration ->
                    dataProviderConfiguration.resourceTypeToConfiguration.values
                            .filter { resourceConfiguration ->
                                resourceConfiguration.isResourceRenameAllowed
                            }
                            .map { resourceConfiguration -> resourceConfiguration.resourceKey }
                }
                .toSet()
    }

    override fun configure(resourceStatus: ResourceStatus?, adapterInstanceResourceConfig: ResourceConfig) {
        // Runs before the debug log so the logger factory is bound to this adapter instance first.
        initializeConstants(adapterInstanceResourceConfig)
        logger.debug("Configuring for adapter $adapterInstanceResourceConfig")
        this.adapterInstanceResourceConfig = adapterInstanceResourceConfig
        // Properties are reloaded here and again at each onCollect, so edits to them take effect
        // on the next collection.
        AdapterProperties.reload(adapterLoggerFactory, managementPackConfiguration)
    }

    override fun onCollect(adapterInstanceResource: ResourceConfig, resourceConfigs: Collection<ResourceConfig>) {
        AdapterProperties.reload(adapterLoggerFactory, managementPackConfiguration)
        // Both limits fall back to 500 when AdapterProperties has no loaded instance.
        maximumRelationshipsPerCollection = AdapterProperties.instance?.maxRelationshipsPerCollection ?: 500
        maximumEventsPerCollection = AdapterProperties.instance?.eventCeiling ?: 500
        // Limits are assigned before delegating so the base collection cycle uses the freshly
        // reloaded values.
        super.onCollect(adapterInstanceResource, resourceConfigs)
    }

    override fun getAutoDiscoveryEnabled(resourceStatus: ResourceStatus?, adapterInstanceResourceConfig: ResourceConfig): Boolean {
        initializeConstants(adapterInstanceResourceConfig)
        val identifierCredentialProperties =  IdentifierCredentialProperties(adapterLoggerFactory, adapterInstanceResourceConfig)
        // Auto-discovery stays on when the "support_autodiscovery" identifier is absent, because
        // the default passed is true.
        return identifierCredentialProperties.getBooleanIdentifier("support_autodiscovery",true)
    }

    override fun getDiscoverer(resourceStatus: ResourceStatus?, adapterInstanceResourceConfig: ResourceConfig?): Discoverer {
        initializeConstants(adapterInstanceResourceConfig)
        // Passes the shared collectionCounter, the same object given to the live collector.
        return AdapterDiscoverer(adapterLoggerFactory, managementPackConfiguration.dataProviderConfigurations.values, collectionCounter)
    }

    override fun getHistoricalDataCollector(resourceStatus: ResourceStatus?, adapterInstanceResourceConfig: ResourceConfig?): HistoricalCollector? {
        // Returning null means this executor offers no historical collection.
        return null
    }

    override fun getLiveDataCollector(resourceStatus: ResourceStatus?, adapterInstanceResourceConfig: ResourceConfig?): LiveCollector {
        initializeConstants(adapterInstanceResourceConfig)
        return AdapterLiveCollector(managementPackConfiguration, adapterInstanceResourceConfig!!, suiteAPIClient, collectionCounter, counterMetricCache)
    }

    override fun onCheckCertificate(checkCertificateParam: CheckCertificateParam?): CheckCertificateResult {

        // With no parameter or no configured importers, the base class check is used unchanged.
        if (checkCertificateParam == null || managementPackConfiguration.certificateImporters.isEmpty()) {
            return super.onCheckCertificate(checkCertificateParam)
        }

        val identifierCredentialProperties =  IdentifierCredentialProperties(adapterLoggerFactory, checkCertificateParam.adapterConfig.adapterInstResource)
        val connectionInfo = connectionInfoFromAdapterInstance(checkCertificateParam.adapterConfig.adapterInstResource)

        val targetSpecificCertificates = LinkedHashSet<TargetSpecificCertificate>()

        // Get the certificates if check for conditions pass.
        for (certificateImporter in managementPackConfiguration.certificateImporters) {


            // The when is exhaustive over the two CertificateImporter cases; a new case would need
            // a branch here.
            val shouldImport = when (certificateImporter) {
                is CertificateImporter.Dynamic -> {
                    // In FIPS mode a dynamic importer's condition is never evaluated, so it is
                    // always treated as not importing.
                    if(!Constants.FIPS_MODE_ENABLED) {
                        certificateImporter.shouldImport.invoke(logger, connectionInfo)
                    }
                    else{
                        false
                    }
                }
                is CertificateImporter.Static -> {
                    // Static importers are not gated by FIPS mode and are always attempted.
                    true
                }
            }


            // A skipped importer is logged at debug level, with the message telling FIPS mode
            // apart from an unmet condition.
            if (!shouldImport) {
                if(Constants.FIPS_MODE_ENABLED){
                    logger.debug("FIPS Mode is enabled. Certificate importing is disabled.")
                }else{
                    logger.debug("Conditions for certificate import not met, won't import certificate.")
                }
                continue
            }

            try {
                val targetSpecificCertificate = certificateImporter.makeTargetSpecificCertificate(confDirectory, identifierCredentialProperties)
                // add returns false when an equal certificate is already in the set, so repeated
                // certificates are logged rather than added twice; the LinkedHashSet keeps
                // importer order.
                if (targetSpecificCertificates.add(targetSpecificCertificate)) {
                    logger.debug("Planning to add $targetSpecificCertificate to the platform's certificate truststore")
                }
                else {
                    logger.debug("A certificate matching thumbprint of $targetSpecificCertificate was already scheduled to be added to the platform's certificate truststore")
                }
            }
            catch (e: Exception) {
                // A failing importer is only logged, so the loop moves on to the remaining
                // importers.
                logger.warn("Encountered an exception when attempting to create TargetSpecificCertificate with message: ${e.message}", e)
            }
        }
        // No certificates obtained, fall back to the default check
        if(targetSpecificCertificates.isEmpty()){
            logger.warn("Unable to successfully obtain any expected certificates that could be added to the platform's truststore")
            return super.onCheckCertificate(checkCertificateParam)
        }

        // The truststore and its password file are resolved under the directory named by the
        // VCOPS_DATA_VCOPS system property, in user/conf/ssl.
        val certPath = Paths.get(System.getProperty("VCOPS_DATA_VCOPS"), "user", "conf", "ssl")
        val trustStorePath = certPath.resolve("tcserver.truststore")
        val trustStorePasswordPropertiesPath = certPath.resolve("storePass.properties")
        val trustStoreMetadata = TrustStoreMetadata(trustStorePath, trustStorePasswordPropertiesPath)
        // getCertificateMap comes from the base adapter and is passed along with the instance's
        // adapter configuration.
        return CertificateChecker(targetSpecificCertificates, trustStoreMetadata, adapterLoggerFactory).check(checkCertificateParam.adapterConfig, getCertificateMap())
    }

    override fun getTester(resourceStatus: ResourceStatus?, adapterInstanceResourceConfig: ResourceConfig?): Tester {
        // Built from the data-provider configurations only; this method does not call
        // initializeConstants.
        return AdapterTester(adapterLoggerFactory, managementPackConfiguration.dataProviderConfigurations.values)
    }

    override fun needRediscovery(adapterInstanceResource: ResourceConfig?, resourceConfigs: Collection<ResourceConfig?>?): Boolean {
        //at least one resource rename will need rediscovery.
        return resourcesAllowedToBeRenamed.isNotEmpty()
    }

    override fun getAdapterDirectory(): String {
        // Returns the bare folder name, not the full confDirectory path.
        return managementPackConfiguration.adapterFolderName
    }

    override fun onDiscard() {
        super.onDiscard()
        // Reset after the base discard so a discoverer or collector created later counts from
        // zero.
        collectionCounter.set(0)
        if(adapterInstanceResourceConfig == null){
            //not configured
            return
        }
        if(adapterInstanceResourceConfig!!.resourceId == null){
            //adapter instance has no resource id
            return
        }
        managementPackConfiguration.dataProviderConfigurations.values.forEach {
            // Each data provider cleans up state tied to this adapter instance's ResourceConfig.
            it.cleanup(adapterInstanceResourceConfig!!)
        }
    }

    private fun initializeConstants(adapterInstanceResourceConfig: ResourceConfig?){
        // The configuration values are passed on every call; ManagementPackConstants itself
        // decides whether to keep values already stored.
        ManagementPackConstants.setIfAbsent(
                confDirectory = this@UnlicensedManagementPackExecutor.confDirectory,
                workDirectory = workDirectoryPath,
                adapterKindString = managementPackConfiguration.adapterKindString,
                dataProviderConfigurations = managementPackConfiguration.dataProviderConfigurations.values,
                tagResourceConfigurations = managementPackConfiguration.tagResourceConfigurations
        )
        // With a null config the constants above are still set, but no logger factory is bound.
        adapterInstanceResourceConfig ?: return
        ManagementPackConstants.setLoggerFactory(adapterLoggerFactory, adapterInstanceResourceConfig)
    }

    /**
     * Open so subclasses can widen or narrow the rename rule per resource.
     */
    open fun isResourceRenameAllowed(resourceKey: ResourceKey?): Boolean {
        if(resourceKey == null){
            // A null key defers to the base class's no-argument overload.
            return isResourceRenameAllowed()
        }
        // The set holds resource keys from the configuration, which are compared here against the
        // incoming key's resourceKind.
        return resourcesAllowedToBeRenamed.contains(resourceKey.resourceKind)
    }
}

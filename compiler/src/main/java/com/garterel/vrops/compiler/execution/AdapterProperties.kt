/*
 * Loads adapter tuning limits and per-provider enablement from a properties file and holds the
 * result as a process-wide singleton. reload builds a new instance from the management pack
 * configuration. The constructor reads the file once, parses the numeric limits with defaults, and
 * resolves provider-specific properties, falling back to deprecated keys. It then decides which
 * data providers are enabled and, from those, which resources are enabled, so enabledDataProviders
 * must be computed before enabledResources. Until reload first runs, instance is null.
 */
package com.garterel.vrops.compiler.execution

import com.garterel.exuno.defref.IExUnoDataCollectorDefRef
import com.garterel.exuno.defref.IExUnoResourceDefRef
import com.garterel.vrops.compiler.AdapterPropertyKeys
import com.garterel.vrops.compiler.execution.configuration.IDataProviderConfiguration
import com.garterel.vrops.compiler.execution.configuration.IManagementPackConfiguration
import com.garterel.vrops.compiler.execution.configuration.resources.ResourceConfiguration
import com.garterel.vrops.compiler.generation.IManagementPackGenerationTask
import com.integrien.alive.common.adapter3.Logger
import com.vmware.vrops.logging.AdapterLoggerFactory
import org.apache.commons.configuration.ConfigurationException
import org.apache.commons.configuration.PropertiesConfiguration

/**
 * Private, so instances come only from reload.
 */
class AdapterProperties private constructor(
    adapterLoggerFactory: AdapterLoggerFactory,
    private val propertiesFilename: String,
    confDirectory: String,
    dataProviderConfigurations: Collection<IDataProviderConfiguration>) {

    val eventCeiling: Int
    val relationshipSyncInterval: Int
    val maxRelationshipsPerCollection: Int
    val initialMaxScriptsPerExecution: Int
    val subsequentMaxScriptsPerExecution: Int

    val collectorSpecificProperties: Map<String, String>

    //region Enabled Features

    val enabledDataProviders: Set<IExUnoDataCollectorDefRef>
    val enabledResources: Set<IExUnoResourceDefRef>

    //endregion

    companion object {
        // Shared by every instance and set by the first one constructed; factories passed to later
        // constructions are ignored.
        private var logger: Logger? = null
        var instance: AdapterProperties? = null
            private set

        // Synchronized so concurrent reloads do not interleave, and the new instance replaces the
        // old one in a single assignment.
        @Synchronized
        @Suppress("unused")
        internal fun reload(adapterLoggerFactory: AdapterLoggerFactory, managementPackConfiguration: IManagementPackConfiguration) {
            instance = AdapterProperties(adapterLoggerFactory, IManagementPackGenerationTask.propertiesFileName(managementPackConfiguration.productOwner, managementPackConfiguration.targetProduct), ManagementPackConstants.confDirectory(), managementPackConfiguration.dataProviderConfigurations.values)
        }

        // Dots become underscores, so a type of a.b.c maps to the key a_b_c_data_provider_enabled.
        fun getOptionalExecutionKey(dataCollectorDefRef: IExUnoDataCollectorDefRef): String = dataCollectorDefRef.type.replace(".", "_") + "_data_provider_enabled"
    }

    init {
        if(logger == null) {
            logger = adapterLoggerFactory.getLogger(AdapterProperties::class.java)
        }

        val config = PropertiesConfiguration()
        // The directory and file name are joined with no separator, so confDirectory must already
        // end with one.
        config.fileName = confDirectory + propertiesFilename
        try {
            logger!!.debug("Loading properties from ${config.fileName}")
            config.load()
        }
        catch (e: ConfigurationException) {
            // Throwing here aborts construction, so reload never assigns and the previous instance
            // stays in place.
            throw IllegalArgumentException("Encountered a ConfigurationException when attempting to load properties " +
                "from file [${config.fileName}].", e)
        }

        eventCeiling = tryParseInt(config, AdapterPropertyKeys.maximum_number_of_events_to_return_per_collection.name, 500)
        relationshipSyncInterval = tryParseInt(config, AdapterPropertyKeys.relationship_sync_interval.name, 10)
        maxRelationshipsPerCollection = tryParseInt(config, AdapterPropertyKeys.max_relationships_per_collection.name, 500)
        initialMaxScriptsPerExecution = tryParseInt(config, AdapterPropertyKeys.initial_max_scripts_per_execution.name, 1000000)
        subsequentMaxScriptsPerExecution = tryParseInt(config, AdapterPropertyKeys.subsequent_max_scripts_per_execution.name, 100)

        // For each key a provider asks for, the value under that key is used. If that value is
        // null or blank, the value under the key's deprecated mapping is used instead, and keys
        // with neither are dropped. When providers share a key, toMap keeps the later provider's
        // value.
        collectorSpecificProperties = dataProviderConfigurations.map {
            it.fieldsInPropertiesFile.entries.mapNotNull { entry ->
                val propertyInPropertiesFile = config.getString(entry.key)

                (when {
                    propertyInPropertiesFile.isNullOrBlank() -> {
                        val deprecatedPropertyMapping = it.deprecatedPropertyMapping[entry.key]

                        when {
                            deprecatedPropertyMapping.isNullOrBlank() -> null
                            else -> config.getString(it.deprecatedPropertyMapping[entry.key])
                        }
                    }
                    else -> config.getString(entry.key)
                })?.let { property -> Pair(entry.key, property) }
            }
        }.flatten().toMap()

        // Providers not marked optional are always enabled. Optional ones read their flag with a
        // default of true, so a missing key enables them and only the value false, in any case,
        // disables them.
        enabledDataProviders = dataProviderConfigurations.mapNotNull {
            when(it.optionalExecution) {
                false -> it.dataCollectorDefRef
                true -> {
                    val optionalExecutionProperty = config.getString(getOptionalExecutionKey(it.dataCollectorDefRef),"true")

                    when {
                        optionalExecutionProperty == null -> null
                        optionalExecutionProperty.equals("false", ignoreCase = true)-> null
                        else -> it.dataCollectorDefRef
                    }
                }
            }
        }.toSet()

        // Resources are considered only for enabled providers. Each resource flag falls back to
        // its own default, and toBoolean accepts only true in any case, so a value such as yes or
        // 1 disables the resource.
        enabledResources = dataProviderConfigurations.flatMap {
            when(enabledDataProviders.contains(it.dataCollectorDefRef)) {
                false -> emptyList()
                true -> it.resourceTypeToConfiguration.values.mapNotNull { resourceConfiguration: ResourceConfiguration ->
                    val isEnabledProperty = config.getString(resourceConfiguration.optionalRetrievalOptions.createKey(resourceConfiguration),resourceConfiguration.optionalRetrievalOptions.defaultValue.toString())

                    when {
                        isEnabledProperty == null -> null
                        isEnabledProperty.toBoolean() -> resourceConfiguration.resourceDefinitionReference
                        else -> null
                    }
                }
            }
        }.toSet()
    }

    /**
     * Besides a missing key, text that is not a valid Int, such as 12a, also yields the default.
     */
    private fun tryParseInt(config: PropertiesConfiguration,  toSearchFor: String, defaultValue: Int): Int {
        // A missing key falls back to the default value
        return config.getString(toSearchFor)?.toIntOrNull() ?: defaultValue
    }
}

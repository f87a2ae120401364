/*
 * Process-wide holder for shared adapter settings and for one logger factory per adapter instance.
 * setIfAbsent stores directories, the adapter kind and configurations once, and the getters read
 * them back. setLoggerFactory fills a map keyed by resource id, and adapterLoggerFactory looks
 * entries up in it. Every getter throws UninitializedManagementPackConstantsException when called
 * before its setter.
 */
package com.garterel.vrops.compiler.execution

import com.garterel.vrops.compiler.execution.configuration.IDataProviderConfiguration
import com.garterel.vrops.compiler.execution.configuration.resources.TagResourceConfiguration
import com.integrien.alive.common.adapter3.config.ResourceConfig
import com.vmware.vrops.logging.AdapterLoggerFactory
import java.io.File

/**
 * Holds adapter-wide settings and the logger factory of each adapter instance.
 */
object ManagementPackConstants
{
    // Null until the first setIfAbsent; after that it is never replaced, so every caller sees the
    // first call's values.
    private var VARIABLE_HOLDER: VariableHolder? = null
    // Keyed by ResourceConfig.resourceId; a second call for the same id replaces the earlier
    // factory, and nothing here removes entries.
    private var ADAPTER_INSTANCE_TO_LOGGER_FACTORY: MutableMap<Int, AdapterLoggerFactory> = mutableMapOf()

    @Synchronized
    fun setLoggerFactory(adapterLoggerFactory: AdapterLoggerFactory, adapterInstanceResourceConfig: ResourceConfig)
    {
        // Holds both the object lock and the map lock while writing; reads in adapterLoggerFactory
        // take the object lock.
        synchronized(ADAPTER_INSTANCE_TO_LOGGER_FACTORY) {
            ADAPTER_INSTANCE_TO_LOGGER_FACTORY[adapterInstanceResourceConfig.resourceId] = adapterLoggerFactory
        }
    }

    // First call wins; later calls are ignored even when they pass different values.
    @Synchronized
    internal fun setIfAbsent(confDirectory: String,
                             workDirectory: String,
                             adapterKindString: String,
                             dataProviderConfigurations: Collection<IDataProviderConfiguration>,
                             tagResourceConfigurations: Set<TagResourceConfiguration>)
    {
        // The check runs under the object lock, so two concurrent first calls create only one
        // holder.
        if (VARIABLE_HOLDER == null)
        {
            VARIABLE_HOLDER = VariableHolder(confDirectory = confDirectory,
                                             workDirectory = workDirectory,
                                             adapterKindString = adapterKindString,
                                             dataProviderConfigurations = dataProviderConfigurations,
                                             tagResourceConfigurations = tagResourceConfigurations)
        }
    }

    // An entry stored for another adapter instance does not help; the lookup needs this instance's
    // own resourceId.
    @Synchronized
    fun adapterLoggerFactory(adapterInstanceResourceConfig: ResourceConfig): AdapterLoggerFactory
            = ADAPTER_INSTANCE_TO_LOGGER_FACTORY[adapterInstanceResourceConfig.resourceId]
            ?: throw UninitializedManagementPackConstantsException(
                    "Unable to provide the instance of AdapterLoggerFactory because ManagementPackConstants.setLoggerFactory() has not yet been called.")

    // scriptsDirectory is plain concatenation with no separator of its own: confDirectory
    // "/opt/conf/" gives "/opt/conf/scripts/" where the separator is "/".
    private data class VariableHolder(val confDirectory: String,
                                      val workDirectory: String,
                                      val scriptsDirectory: String = "${confDirectory}scripts${File.separator}",
                                      val adapterKindString: String,
                                      val dataProviderConfigurations: Collection<IDataProviderConfiguration>,
                                      val tagResourceConfigurations: Set<TagResourceConfiguration>)

    // Like the other getters below, it returns the value stored by the first setIfAbsent call.
    fun confDirectory() = VARIABLE_HOLDER?.confDirectory
            ?: throw UninitializedManagementPackConstantsException(
                    "Unable to provide the instance of confDirectory because ManagementPackConstants.set() has not yet been called.")

    fun workDirectory() = VARIABLE_HOLDER?.workDirectory
            ?: throw UninitializedManagementPackConstantsException(
                    "Unable to provide the instance of workDirectory because ManagementPackConstants.set() has not yet been called.")

    fun adapterKindString() = VARIABLE_HOLDER?.adapterKindString
            ?: throw UninitializedManagementPackConstantsException(
                    "Unable to provide the instance of adapterKindString because ManagementPackConstants.set() has not yet been called.")

    fun dataProviderConfigurations() = VARIABLE_HOLDER?.dataProviderConfigurations
            ?: throw UninitializedManagementPackConstantsException(
                    "Unable to provide the instance of dataProviderConfigurations because ManagementPackConstants.set() has not yet been called.")

    // @Throws puts the exception into the JVM signature so Java callers see it declared.
    @Throws(UninitializedManagementPackConstantsException::class)
    fun tagResourceConfigurations() = VARIABLE_HOLDER?.tagResourceConfigurations
            ?: throw UninitializedManagementPackConstantsException(
                    "Unable to provide the instance of tagResourceDefinition because ManagementPackConstants.set() has not yet been called.")

}

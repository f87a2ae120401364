/*
 * Discovers resources by running a collection pass for every data provider configuration against
 * the adapter instance resource, then merging each result into one ResourceCollection. All runs
 * share the same AtomicInteger collection counter.
 */
package com.garterel.vrops.compiler.execution

import com.garterel.vrops.compiler.execution.configuration.IDataProviderConfiguration
import com.integrien.alive.common.adapter3.DiscoveryParam
import com.integrien.alive.common.adapter3.Logger
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection
import com.vmware.tvs.vrealize.adapter.core.discovery.Discoverer
import com.vmware.vrops.logging.AdapterLoggerFactory
import java.util.concurrent.atomic.AtomicInteger

class AdapterDiscoverer(
    adapterLoggerFactory: AdapterLoggerFactory,
    private val dataProviderConfigurations: Collection<IDataProviderConfiguration>,
    private val collectionCounter: AtomicInteger
) : Discoverer
{
    private val logger: Logger = adapterLoggerFactory.getLogger(javaClass)

    override fun getResources(discoveryParam: DiscoveryParam?): ResourceCollection {
        // A null parameter returns an empty collection instead of failing.
        discoveryParam ?: return ResourceCollection()

        val discoveredResources = ResourceCollection()

        dataProviderConfigurations.forEach {
            // Each run gets an empty map and an empty prior-resource collection, with null for the
            // other optional arguments.
            discoveredResources.addAll(it.runCollection(discoveryParam.adapterInstResource, collectionCounter, null, emptyMap(), ResourceCollection(), null))
        }

        return discoveredResources
    }
}

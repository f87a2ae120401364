/*
 * Drives discovery through the adapter's discover entry point, with both collectors stubbed, and
 * checks the kinds, identifiers and child links of the resources it returns.
 */
package com.garterel.vrops.compiler.execution

import com.garterel.vrops.compiler.*
import com.integrien.alive.common.adapter3.DiscoveryParam
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Discovery through [UnlicensedManagementPackExecutor.onDiscover] as the host calls it. */
class AdapterDiscovererTest {
    @Test
    fun `discovery returns the resources of all data providers for the adapter instance`() {
        val adapter = configuredAdapter(testPack().withDataProviderDefinitions(hostsProvider(), servicesProvider()))
        val h1 = host("h1", 10.0)
        val d1 = disk("d1", 50.0)
        // The collectors' hooks are replaced for this test; the hosts result links h1 as parent of
        // d1, which shows up as h1's children.
        HostsCollector.collect = { resultOf(h1, d1, links = listOf(h1 to d1)) }
        ServicesCollector.collect = { resultOf(service("s1", "h1")) }

        val found = adapter.onDiscover(DiscoveryParam(instanceConfig()))

        val byName = found.resources.associateBy { it.resourceName }
        // The adapter instance resource, Test Instance, is also returned, so it is removed before
        // comparing.
        assertEquals(setOf("h1", "d1", "s1"), byName.keys - "Test Instance")
        assertEquals("test_pack_test_services_service", byName.getValue("s1").resourceKind)
        // Discovered resources carry the adapter instance id as an identifier; 7 is the value this
        // test expects from instanceConfig().
        assertEquals("7", byName.getValue("h1").getIdentifierValue("adapter_instance_id"))
        assertEquals(listOf("d1"), byName.getValue("h1").children.map { it.resourceName })
    }
}

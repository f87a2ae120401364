/*
 * Checks how a pack's vSphere client operations run during collection and feed custom metrics and
 * custom relationship logic. setUp writes a temporary inventory of two virtual machines and one
 * host system and points the vsphere.inventory system property at it. The collect helper builds a
 * pack whose host carries a vm_count metric taken from the "vms" result and whose relationship
 * logic records every cycle's result map. It then runs that many collections on one adapter. The
 * tests vary cadence, the overwrite flag, failing operations and credentials, and compare the
 * recorded maps and metric values.
 */
package com.garterel.vrops.compiler.execution.configuration.collection

import com.garterel.exuno.common.ExUnoDataType
import com.garterel.exuno.common.ExUnoUnit
import com.garterel.exuno.definition.MetricDefinition
import com.garterel.vrops.compiler.HostsCollector
import com.garterel.vrops.compiler.TestResourceRef
import com.garterel.vrops.compiler.configuredAdapter
import com.garterel.vrops.compiler.definition.resources.CustomMetricCalculation
import com.garterel.vrops.compiler.host
import com.garterel.vrops.compiler.hostsProvider
import com.garterel.vrops.compiler.instanceConfig
import com.garterel.vrops.compiler.resultOf
import com.garterel.vrops.compiler.testPack
import com.garterel.vrops.compiler.execution.configuration.collection.VSphereClientOperation.Cadence
import com.integrien.alive.common.adapter3.config.ResourceConfig
import com.vmware.tvs.vrealize.adapter.core.extensions.vsphere.IVSphereClient
import com.vmware.vim25.ObjectContent
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class VSphereClientOperationsTest {
    companion object {
        /**
         * These fields turn on the vSphere client; tests replace single entries to break the host
         * or the login, or drop them all.
         */
        private val vsphere = mapOf("vsphere_client_host" to "localhost", "vsphere_client_user" to "administrator@vsphere.local",
            "vsphere_client_password" to "vc-secret")

        @JvmStatic @BeforeAll
        fun setUp() {
            val inventory = File.createTempFile("inventory", ".properties").apply { deleteOnExit() }
            inventory.writeText("""
                user=administrator@vsphere.local
                password=vc-secret
                object.VirtualMachine.vm-1.name=web01
                object.VirtualMachine.vm-2.name=db01
                object.HostSystem.host-1.name=esx01
            """.trimIndent())
            System.setProperty("vsphere.inventory", inventory.path)
            // Every collection returns one host, h1, which carries the vm_count metric.
            HostsCollector.collect = { resultOf(host("h1", 1.0)) }
        }

        /**
         * Asks for the name property of every VirtualMachine; each ObjectContent's properties map
         * then holds that name.
         */
        private fun vms(client: IVSphereClient) = client.retrieveObjectContents("VirtualMachine", "name")

        /**
         * By default an operation runs every collection and its latest result replaces the cached
         * one.
         */
        private fun op(id: String, cadence: Cadence = Cadence.EveryNCollections(1), overwrite: Boolean = true,
                       function: (IVSphereClient) -> List<ObjectContent>?) = VSphereClientOperation(id, cadence, function, overwrite)

        /** Runs [cycles] collections and gives, per cycle, what the custom relationship logic saw; the host's "vm_count" metric goes to [vmCounts]. */
        private fun collect(vararg operations: VSphereClientOperation, cycles: Int = 1, credentials: Map<String, String> = vsphere,
                            vmCounts: MutableList<Double?> = mutableListOf()): List<Map<String, List<ObjectContent>>> {
            // One entry per cycle, because the relationship logic runs once per collection.
            val seen = mutableListOf<Map<String, List<ObjectContent>>>()
            val definition = testPack()
                .withDataProviderDefinitions(hostsProvider().withSpecialTreatmentForResource(TestResourceRef.HOST) {
                    // vm_count is the size of the "vms" result, or null when no operation has that
                    // id.
                    it.withCustomMetrics(CustomMetricCalculation(MetricDefinition("vm_count", "VM Count", ExUnoDataType.INTEGER, ExUnoUnit.NONE),
                        { _, objects -> objects.vSphereClientResults["vms"]?.size }))
                })
                .withVsphereClientOperations(*operations)
                .withCustomRelationshipLogic { _, _, collection, results -> seen += results.toMap(); collection }
            // Collector login plus the vSphere fields; on a shared key, the entry from credentials
            // wins because the right-hand map takes precedence.
            val config: ResourceConfig = instanceConfig(credentials = mapOf("user" to "admin", "password" to "secret") + credentials)
            val adapter = configuredAdapter(definition, config)
            repeat(cycles) {
                adapter.onCollect(config, emptyList())
                // A failed cycle leaves lastCollectionResult null; the stored exception then
                // becomes the assertion message.
                val result = adapter.lastCollectionResult ?: throw AssertionError("${adapter.lastCollectionException}")
                // Takes the first datum, across all resources, whose key ends in vm_count, or null
                // if there is none.
                vmCounts += result.resources.flatMap { it.allData }.firstOrNull { it.key.toString().endsWith("vm_count") }?.value
            }
            return seen
        }
    }

    @Test
    fun `operations feed custom metrics and relationship logic with the vSphere inventory`() {
        val vmCounts = mutableListOf<Double?>()
        // Two virtual machines in the inventory give a vm_count of 2.0 in the single cycle.
        val seen = collect(op("vms", function = ::vms), vmCounts = vmCounts)
        assertEquals(listOf(2.0), vmCounts)
        assertEquals(listOf("web01", "db01"), seen.single().getValue("vms").map { it.properties["name"] })
    }

    @Test
    fun `operations run on their cadence`() {
        val ran = mutableMapOf<String, MutableList<Int>>()
        var cycle = 0
        // Each recording operation appends the current value of the shared cycle counter, which
        // "count" bumps and then returns null.
        fun recording(id: String, cadence: Cadence) = op(id, cadence) { ran.getOrPut(id) { mutableListOf() } += cycle; emptyList() }
        val every3 = recording("every3", Cadence.EveryNCollections(3))
        val external = recording("external", Cadence.ExternalRelationshipsCollection())
        val seen = collect(op("count") { cycle++; null }, every3, external, cycles = 5)
        // The expected lists fix the cycles in which each cadence ran over five collections.
        assertEquals(mapOf("every3" to listOf(1, 2, 4), "external" to listOf(2)), ran)
        // The relationship logic still runs in all five cycles, whether or not a given operation
        // ran.
        assertEquals(5, seen.size)
    }

    @Test
    fun `results are cached, kept on empty results when asked, and failing operations are dropped`() {
        var cycle = 0
        val vmCounts = mutableListOf<Double?>()
        // tick bumps cycle to 1 in the first collection before the others read it, so they see 1
        // in the first cycle and 2 in the second.
        val seen = collect(
            op("tick") { cycle++; null },
            op("vms") { if (cycle == 1) vms(it) else emptyList() },
            op("kept", overwrite = false) { if (cycle == 1) vms(it) else emptyList() },
            op("null") { if (cycle == 1) vms(it) else null },
            op("fault") { it.retrieveObjectContents("VirtualMachine", "no.such.property") },
            op("hosts") { it.retrieveObjectContents("HostSystem") },
            cycles = 2, vmCounts = vmCounts)
        // vm_count follows the "vms" entry: 2 in the first cycle, then 0 once the empty result has
        // replaced it.
        assertEquals(listOf(2.0, 0.0), vmCounts)
        // In the second cycle an empty result replaces the cached one unless overwrite is false,
        // and a null result keeps the previous one. An operation that fails or has only ever
        // returned null appears with an empty list.
        assertEquals(listOf(mapOf("tick" to 0, "vms" to 2, "kept" to 2, "null" to 2, "fault" to 0, "hosts" to 1),
            mapOf("tick" to 0, "vms" to 0, "kept" to 2, "null" to 2, "fault" to 0, "hosts" to 1)),
            seen.map { results -> results.mapValues { it.value.size } })
    }

    @Test
    fun `blank fields, a bad host or a bad login skip vSphere and the collection goes on`() {
        // Three cases: no vSphere fields, an unreachable host and a wrong password. In each, no
        // operation is invoked and its id maps to an empty list.
        for (credentials in listOf(emptyMap(), vsphere + ("vsphere_client_host" to "vcenter.example.invalid"),
                vsphere + ("vsphere_client_password" to "wrong"))) {
            var invoked = false
            val vmCounts = mutableListOf<Double?>()
            val seen = collect(op("vms") { invoked = true; vms(it) }, credentials = credentials, vmCounts = vmCounts)
            assertEquals(false, invoked, "$credentials")
            // vm_count is 0.0, not null, because the "vms" key is present with an empty list.
            assertEquals(listOf(0.0), vmCounts)
            assertEquals(mapOf("vms" to emptyList<ObjectContent>()), seen.single())
        }

        // An operation that throws its own exception fails the whole cycle, unlike the failed
        // retrieval earlier, which only gave an empty list.
        val definition = testPack().withDataProviderDefinitions(hostsProvider()).withVsphereClientOperations(op("bad") { error("broken operation") })
        val config = instanceConfig(credentials = mapOf("user" to "admin", "password" to "secret") + vsphere)
        val adapter = configuredAdapter(definition, config).apply { onCollect(config, emptyList()) }
        assertNull(adapter.lastCollectionResult)
        assertTrue("broken operation" in "${adapter.lastCollectionException}")
    }
}

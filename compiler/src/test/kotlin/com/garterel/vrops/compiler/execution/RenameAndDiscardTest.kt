/*
 * Exercises the executor's rename, rediscovery and discard entry points on adapters built from the
 * shared test pack. Each test configures a fresh adapter with configuredAdapter and drives it
 * through onCollect or onDiscard. It then checks only what can be seen from outside: the rename
 * answer for each resource key, the counter passed to a calculated configuration field, the start
 * time handed to the collection-time hook, and the max-observations file under the adapter home's
 * work folder.
 */
package com.garterel.vrops.compiler.execution

import com.garterel.vrops.compiler.*
import com.integrien.alive.common.adapter3.ResourceKey
import com.integrien.alive.common.adapter3.config.ResourceConfig
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

/** Rename, rediscovery and discard through the executor's entry points. */
class RenameAndDiscardTest {
    /**
     * Only the hosts provider's HOST kind gets the rename permission, so the pack has both a
     * renamable kind and kinds without it.
     */
    private fun renamable() = testPack().withDataProviderDefinitions(
        hostsProvider().withSpecialTreatmentForResource(TestResourceRef.HOST) { it.allowResourceKindToBeRenamed() }, servicesProvider())

    @Test
    fun `only resource kinds allowed to be renamed are renamable and need rediscovery`() {
        val adapter = configuredAdapter(renamable())
        // The first key names the host kind; the second names the disk kind, which has no rename
        // treatment.
        assertTrue(adapter.isResourceRenameAllowed(ResourceKey("h1", "test_pack_test_hosts_host", "TestAdapter")))
        assertFalse(adapter.isResourceRenameAllowed(ResourceKey("d1", "test_pack_test_hosts_disk", "TestAdapter")))
        // A null key is answered with false rather than failing.
        assertFalse(adapter.isResourceRenameAllowed(null))
        // One renamable kind is enough for the adapter to ask for rediscovery; the pack below has
        // none and does not ask.
        assertTrue(adapter.needRediscovery(instanceConfig(), emptyList()))

        assertFalse(configuredAdapter(testPack().withDataProviderDefinitions(hostsProvider())).needRediscovery(instanceConfig(), emptyList()))
    }

    @Test
    fun `discard resets the collection counter and cleans up the instance's last collection time and max observations`() {
        // Holds the start time the collection-time hook receives each cycle: null on the first
        // cycle and again after a discard.
        val starts = mutableListOf<Long?>()
        val counts = mutableListOf<String>()
        val adapter = configuredAdapter(testPack().withDataProviderDefinitions(hostsProvider()
            .withSpecialTreatmentForConfigurationField(TestParameterRef.SERVER) { it.functionThatCalculatesValue = { count, value, _ -> "$value#$count" } }
            .withSpecialTreatmentForResource(TestResourceRef.HOST) { it.withMaxObservedVariantsForMetrics(TestMetricRef.CPU) }
            .withCollectionTimeCalculation { start, end -> starts += start; (start ?: 0L) to end }))
        // Each collection records the server field as calculated, so the counter shows as the
        // suffix after '#'.
        HostsCollector.collect = { counts += it.get("server"); resultOf(host("h1", 10.0)) }
        // This is where the executor keeps the max observations for this instance and collector,
        // under the adapter home's work folder.
        val observations = File(adapterHome, "work/7_${HostsCollector::class.java.name}_max_observations.moar")

        // Two cycles give the counter values 0 and 1, and the file is written because HOST tracks
        // the CPU metric's max observed variants.
        repeat(2) { adapter.onCollect(instanceConfig(), emptyList<ResourceConfig>()) }
        assertTrue(observations.exists())
        assertNull(starts[0])
        assertNotNull(starts[1])

        // Discard deletes the file and resets the counter, so the next cycle sees no previous
        // start and counter 0 again.
        adapter.onDiscard()
        assertFalse(observations.exists())
        adapter.onCollect(instanceConfig(), emptyList<ResourceConfig>())
        assertNull(starts[2])
        assertEquals(listOf("localhost#0", "localhost#1", "localhost#0"), counts)
    }
}

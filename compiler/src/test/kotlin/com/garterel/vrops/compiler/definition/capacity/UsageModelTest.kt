/*
 * Tests that usage models attached to the host resource compile into its capacity definition. It
 * also tests that compiling rejects models that name unknown or excluded metrics or repeat a name.
 */
package com.garterel.vrops.compiler.definition.capacity

import com.garterel.exuno.common.ExUnoUnit
import com.garterel.vrops.compiler.*
import com.garterel.vrops.compiler.TestMetricRef.*
import com.garterel.vrops.compiler.TestResourceRef.*
import com.garterel.vrops.compiler.definition.resources.ResourceDefinition
import org.junit.jupiter.api.Test
import kotlin.test.*

class UsageModelTest {

    private fun host(treatment: (ResourceDefinition) -> Unit) = testPack().withDataProviderDefinitions(hostsProvider().withSpecialTreatmentForResource(HOST, treatment))
        .createConfiguration().dataProviderConfigurations.getValue("test_hosts").resourceTypeToConfiguration.getValue("host")

    // A model named load with REQUESTS as its capacity metric and CPU as its usage metric, not
    // what-if applicable.
    private val load = UsageModel("load", "Load", REQUESTS, CPU, whatIfApplicable = false)

    @Test
    fun `usage models of included metrics with unique names compile into the capacity definition`() {
        val usage = host { it.withCapacityDefinitions(load) }.capacityDefinitionConfiguration!!.resourceContainers.single()
        // Both metrics resolve to their full grouped keys, and publishMetrics comes out true
        // although the model never sets it.
        assertEquals(listOf<Any>("load", "Load", ExUnoUnit.NONE, "Performance|requests", "Performance|cpu_usage", false, true),
            listOf(usage.name, usage.label, usage.units, usage.capacityMetricKeyString, usage.usageMetricKeyString, usage.whatIfApplicable, usage.publishMetrics))
        // A resource without usage models gets no capacity definition at all.
        assertNull(host { }.capacityDefinitionConfiguration)
        fun rejects(treatment: (ResourceDefinition) -> Unit) = assertFailsWith<IllegalArgumentException> { host(treatment) }.message!!
        // The failures, in turn: a metric type absent from the resource, a referenced metric
        // excluded by withoutMetrics, and two models sharing a name.
        assertTrue(rejects { it.withCapacityDefinitions(UsageModel("x", "X", "missing", "cpu_usage")) }.contains("[missing] was not found"))
        assertTrue(rejects { it.withoutMetrics(CPU).withCapacityDefinitions(load) }.contains("[Performance|cpu_usage] is preventing"))
        assertTrue(rejects { it.withCapacityDefinitions(load, load) }.endsWith("not unique: [load]"))
    }
}

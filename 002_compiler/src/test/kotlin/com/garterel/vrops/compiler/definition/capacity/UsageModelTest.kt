package com.garterel.vrops.compiler.definition.capacity

import com.garterel.exuno.common.ExUnoDataType
import com.garterel.exuno.common.ExUnoUnit
import com.garterel.exuno.definition.MetricDefinition
import com.garterel.vrops.compiler.TestMetricRef
import com.garterel.vrops.compiler.TestResourceRef
import com.garterel.vrops.compiler.definition.resources.ResourceDefinition
import com.garterel.vrops.compiler.hostsProvider
import com.garterel.vrops.compiler.testPack
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class UsageModelTest {

    private fun host(treatment: (ResourceDefinition) -> Unit) = testPack()
        .withDataProviderDefinitions(hostsProvider().withSpecialTreatmentForResource(TestResourceRef.HOST, treatment))
        .createConfiguration().dataProviderConfigurations.getValue("test_hosts").resourceTypeToConfiguration.getValue("host")

    @Test
    fun `usage models compile into the capacity definition of a resource`() {
        val capacity = host { it.withCapacityDefinitions(UsageModel("load", "Load", TestMetricRef.REQUESTS, TestMetricRef.CPU, whatIfApplicable = false)) }
            .capacityDefinitionConfiguration!!
        val usage = capacity.resourceContainers.single()
        assertEquals(listOf<Any>("load", "Load", ExUnoUnit.NONE, "Performance|requests", "Performance|cpu_usage", false, true),
            listOf(usage.name, usage.label, usage.units, usage.capacityMetricKeyString, usage.usageMetricKeyString, usage.whatIfApplicable, usage.publishMetrics))
        assertNull(host { }.capacityDefinitionConfiguration)
    }

    @Test
    fun `usage models need included metrics of one unit and unique names`() {
        fun rejects(treatment: (ResourceDefinition) -> Unit) = assertFailsWith<IllegalArgumentException> { host(treatment) }.message!!
        val load = UsageModel("load", "Load", TestMetricRef.REQUESTS, TestMetricRef.CPU)

        assertEquals("A MetricConfiguration with a key of [missing] was not found in the associated ResourceConfiguration",
            rejects { it.withCapacityDefinitions(UsageModel("x", "X", "missing", "cpu_usage")) })
        assertEquals("The MetricConfiguration for metric with key [Performance|cpu_usage] is preventing the metric from being returned to the platform",
            rejects { it.withoutMetrics(TestMetricRef.CPU).withCapacityDefinitions(load) })
        val percent = MetricDefinition("pct", "Pct", ExUnoDataType.FLOAT, ExUnoUnit.PERCENT)
        assertEquals("The units, PERCENT and NONE, in the corresponding MetricConfigurations with keys [Uncategorized|pct] and [Performance|cpu_usage] do not match",
            rejects { it.withComputedMetrics(mapOf(percent to "1")).withCapacityDefinitions(UsageModel("x", "X", "pct", "cpu_usage")) })
        assertEquals("The following UsageConfiguration names are not unique: [load]", rejects { it.withCapacityDefinitions(load).withCapacityDefinitions(load) })
    }
}

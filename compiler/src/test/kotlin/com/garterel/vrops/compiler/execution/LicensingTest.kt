/*
 * Tests that a management pack configured with licensing exposes its license computation, allowed
 * feature sets, key and solution id, and that each licensing mode describes what it counts. Every
 * test builds its configuration through the `configuration` helper and, where an adapter is
 * needed, wraps it in LicensedAdapter. That configuration has a hosts provider whose hosts carry a
 * custom "cores" metric and absorb their disks, plus a services provider. The last test calls
 * configure, discover and collect in that order and checks that the licence refusal stops both
 * discovery and collection before the hosts collector is reached.
 */
package com.garterel.vrops.compiler.execution

import com.garterel.exuno.common.ExUnoDataType
import com.garterel.exuno.common.ExUnoUnit
import com.garterel.exuno.definition.MetricDefinition
import com.garterel.vrops.compiler.*
import com.garterel.vrops.compiler.TestMetricRef.*
import com.garterel.vrops.compiler.TestResourceRef.*
import com.garterel.vrops.compiler.definition.resources.CustomMetricCalculation
import com.garterel.vrops.compiler.execution.configuration.IManagementPackConfiguration
import com.garterel.vrops.compiler.execution.configuration.user.*
import com.integrien.alive.common.adapter3.DiscoveryParam
import com.vmware.tvs.vrealize.adapter.core.LicenseComputation.MetricSum
import com.vmware.tvs.vrealize.adapter.core.licensing.DLFSet.*
import com.vmware.tvs.vrealize.adapter.core.licensing.ModuleType
import org.junit.jupiter.api.Test
import kotlin.test.*

class LicensingTest {
    // Reads adapterHome when each test instance is created, so its initialisation has run before
    // any adapter below is built.
    init { adapterHome }

    // Executor whose only input is the configuration under test; "licensed" and 2 are passed to
    // the base constructor unchanged.
    class LicensedAdapter(override val managementPackConfiguration: IManagementPackConfiguration) : ManagementPackExecutor("licensed", 2)

    // The calculation ignores both of its arguments and always yields 4. With no category set, its
    // key becomes "Uncategorized|cores", as the custom-licensing assertion expects.
    private val cores = CustomMetricCalculation(MetricDefinition("cores", "Cores", ExUnoDataType.INTEGER, ExUnoUnit.NONE), { _, _ -> 4 })
    // Resource kind that the test pack gives to HOST, reused in the expected sums and describe
    // expressions.
    private val host = "test_pack_test_hosts_host"

    // Only the licensing mode varies by default: the key is always "KEY-1", and the suite and
    // module default to ENTERPRISE and APPLICATION.
    private fun configuration(individual: IndividualLicensingConfiguration, suite: Suite = Suite.ENTERPRISE, module: ModuleType = ModuleType.APPLICATION) =
        testPack().withDataProviderDefinitions(hostsProvider().withSpecialTreatmentForResource(HOST) {
            it.withCustomMetrics(cores).collapseMetricsFromResource(DISK)
        }, servicesProvider()).withLicensing(LicensingConfiguration("KEY-1", module, individual, suite)).createConfiguration()

    @Test
    fun `a licensed pack gives its license computation, feature sets and key`() {
        val adapter = LicensedAdapter(configuration(MetricBasedLicensing(CPU)))
        // Metric-based licensing sums the CPU metric, under its full key "Performance|cpu_usage",
        // across every host; the values are compared through their string forms.
        assertEquals("${MetricSum(host, "Performance|cpu_usage")}", "${adapter.licenseComputation}")
        // ENTERPRISE with the APPLICATION module gives the single-pack set, the enterprise set and
        // the applications module set.
        assertEquals(setOf(SINGLE_MANAGEMENT_PACK_v2, ENTERPRISE_v2, MODULE_APPLICATIONS_v2), adapter.allowedDLFs)
        // The solution id is the pack's adapter kind "TestAdapter", not the "licensed" name given
        // to the executor.
        assertEquals("KEY-1" to "TestAdapter", adapter.licenseKey to adapter.solutionId)
    }

    @Test
    fun `feature sets follow the suite and the module`() {
        // Each module adds its own sets on top of the single-pack and ADVANCED sets; CONNECTOR
        // adds two, NETWORK one.
        mapOf(ModuleType.NETWORK to setOf(MODULE_NETWORKS_v2), ModuleType.CONNECTOR to setOf(MODULE_CONNECTORS_v2, MANAGER_OF_MANAGERS_v2)).forEach { (module, sets) ->
            assertEquals(setOf(SINGLE_MANAGEMENT_PACK_v2, ADVANCED_v2) + sets,
                LicensedAdapter(configuration(ResourceBasedLicensing(HOST), Suite.ADVANCED, module)).allowedDLFs)
        }
    }

    @Test
    fun `resource, metric and custom metric licensing describe what they count`() {
        val resource = ResourceBasedLicensing(HOST)
        val byResource = configuration(resource)
        // Resource-based licensing does not sum a metric of the licensed kinds; it sums one count
        // metric on the adapter instance kind, which LiveCollectionTest shows being reported.
        assertEquals("${MetricSum("TestAdapter_instance", "Details|licensable_resource_count")}", "${resource.getLicenseComputation(byResource)}")
        assertEquals("TestAdapter:TestAdapter_instance", resource.expressionForDescribeXml(byResource))
        val kinds = setOf("TestAdapter:$host", "TestAdapter:test_pack_test_services_service")
        // Both the host and the service kinds are allowed, although only HOST was named for
        // licensing.
        assertEquals(kinds, resource.allowableResourceKindsForDescribeXml(byResource))

        val metric = MetricBasedLicensing(CPU)
        // The expression joins adapter kind, resource kind and metric key with colons.
        assertEquals("TestAdapter:$host:Performance|cpu_usage", metric.expressionForDescribeXml(configuration(metric)))

        val custom = CustomMetricBasedLicensing(HOST, cores)
        // Custom-metric licensing sums the "cores" metric over the host kind.
        assertEquals("${MetricSum(host, "Uncategorized|cores")}", "${custom.getLicenseComputation(configuration(custom))}")
    }

    @Test
    fun `the host's licence check refuses a licensed adapter, so it discovers and collects nothing`() {
        // Properties are written before the adapter is configured. If the collector were ever
        // called, it would return host web-1.
        writeProperties()
        HostsCollector.collect = { resultOf(host("web-1", 10.0)) }
        val adapter = LicensedAdapter(configuration(ResourceBasedLicensing(HOST)))
        adapter.onConfigure(instanceConfig())
        // Discovery refuses by throwing; collection below does not throw but records the refusal
        // on the adapter.
        val refusal = assertFails { adapter.onDiscover(DiscoveryParam(instanceConfig())) }
        assertTrue(refusal.message!!.startsWith("Licence refused, nothing was discovered."))
        adapter.onCollect(instanceConfig(), emptyList())

        assertNull(adapter.lastCollectionResult)
        assertTrue(adapter.lastCollectionException!!.message!!.startsWith("Licence refused, nothing was collected."))
        // The connection info stays null, showing that the hosts collector was never invoked.
        assertNull(HostsCollector.lastConnectionInfo)
    }
}

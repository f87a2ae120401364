package com.garterel.vrops.compiler.execution

import com.garterel.exuno.common.ExUnoDataType
import com.garterel.exuno.common.ExUnoUnit
import com.garterel.exuno.definition.MetricDefinition
import com.garterel.vrops.compiler.HostsCollector
import com.garterel.vrops.compiler.TestMetricRef
import com.garterel.vrops.compiler.TestResourceRef
import com.garterel.vrops.compiler.adapterHome
import com.garterel.vrops.compiler.definition.resources.CustomMetricCalculation
import com.garterel.vrops.compiler.execution.configuration.IManagementPackConfiguration
import com.garterel.vrops.compiler.execution.configuration.user.CustomMetricBasedLicensing
import com.garterel.vrops.compiler.execution.configuration.user.IndividualLicensingConfiguration
import com.garterel.vrops.compiler.execution.configuration.user.LicensingConfiguration
import com.garterel.vrops.compiler.execution.configuration.user.MetricBasedLicensing
import com.garterel.vrops.compiler.execution.configuration.user.ResourceBasedLicensing
import com.garterel.vrops.compiler.execution.configuration.user.Suite
import com.garterel.vrops.compiler.host
import com.garterel.vrops.compiler.hostsProvider
import com.garterel.vrops.compiler.instanceConfig
import com.garterel.vrops.compiler.resultOf
import com.garterel.vrops.compiler.servicesProvider
import com.garterel.vrops.compiler.testPack
import com.garterel.vrops.compiler.writeProperties
import com.vmware.tvs.vrealize.adapter.core.LicenseComputation
import com.vmware.tvs.vrealize.adapter.core.licensing.DLFSet
import com.vmware.tvs.vrealize.adapter.core.licensing.ModuleType
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class LicensingTest {
    init {
        adapterHome
    }

    /** The licensed adapter class a pack author writes. */
    class LicensedAdapter(override val managementPackConfiguration: IManagementPackConfiguration) : ManagementPackExecutor("licensed", 2)

    private val cores = CustomMetricCalculation(MetricDefinition("cores", "Cores", ExUnoDataType.INTEGER, ExUnoUnit.NONE), { _, _ -> 4 })

    private fun configuration(individual: IndividualLicensingConfiguration?, suite: Suite = Suite.ENTERPRISE, module: ModuleType = ModuleType.APPLICATION) =
        testPack().withDataProviderDefinitions(hostsProvider().withSpecialTreatmentForResource(TestResourceRef.HOST) {
            it.withCustomMetrics(cores).collapseMetricsFromResource(TestResourceRef.DISK)
        }, servicesProvider())
            .apply { individual?.let { withLicensing(LicensingConfiguration("KEY-1", module, it, suite)) } }
            .createConfiguration()

    @Test
    fun `a licensed pack gives its license computation, feature sets and key`() {
        val adapter = LicensedAdapter(configuration(MetricBasedLicensing(TestMetricRef.CPU)))
        assertEquals(LicenseComputation.MetricSum("test_pack_test_hosts_host", "Performance|cpu_usage"), adapter.licenseComputation)
        assertEquals(setOf(DLFSet.SINGLE_MANAGEMENT_PACK_v2, DLFSet.ENTERPRISE_v2, DLFSet.MODULE_APPLICATIONS_v2), adapter.allowedDLFs)
        assertEquals("KEY-1" to "TestAdapter", adapter.licenseKey to adapter.solutionId)
    }

    @Test
    fun `feature sets follow the suite and the module`() {
        val modules = mapOf(
            ModuleType.NETWORK to setOf(DLFSet.MODULE_NETWORKS_v2),
            ModuleType.VIRTUALIZATION_AND_CONTAINER to setOf(DLFSet.MODULE_VIRTUALIZATION_CONTAINERS_v2),
            ModuleType.CONNECTOR to setOf(DLFSet.MODULE_CONNECTORS_v2, DLFSet.MANAGER_OF_MANAGERS_v2),
            ModuleType.DATABASE to setOf(DLFSet.MODULE_DATABASES_v2),
            ModuleType.APPLICATION to setOf(DLFSet.MODULE_APPLICATIONS_v2))
        modules.forEach { (module, sets) ->
            assertEquals(setOf(DLFSet.SINGLE_MANAGEMENT_PACK_v2, DLFSet.ADVANCED_v2) + sets,
                LicensedAdapter(configuration(ResourceBasedLicensing(TestResourceRef.HOST), Suite.ADVANCED, module)).allowedDLFs)
        }
        val unlicensed = LicensedAdapter(configuration(null))
        assertEquals("Licensing configuration must be present in a licensed adapter", assertFailsWith<IllegalStateException> { unlicensed.licenseKey }.message)
    }

    @Test
    fun `resource, metric and custom metric licensing describe what they count`() {
        val resource = ResourceBasedLicensing(TestResourceRef.HOST)
        val byResource = configuration(resource)
        assertEquals(LicenseComputation.MetricSum("TestAdapter_instance", IndividualLicensingConfiguration.LICENSING_RESOURCE_COUNT_KEY), resource.getLicenseComputation(byResource))
        assertEquals("TestAdapter:TestAdapter_instance", resource.expressionForDescribeXml(byResource))
        // The collapsed disk rolls up into the host.
        assertEquals(setOf("TestAdapter:test_pack_test_hosts_host", "TestAdapter:test_pack_test_services_service"), resource.allowableResourceKindsForDescribeXml(byResource))

        val metric = MetricBasedLicensing(TestMetricRef.CPU)
        val byMetric = configuration(metric)
        assertEquals("TestAdapter:test_pack_test_hosts_host:Performance|cpu_usage", metric.expressionForDescribeXml(byMetric))
        assertEquals(setOf("TestAdapter:test_pack_test_hosts_host", "TestAdapter:test_pack_test_services_service"), metric.allowableResourceKindsForDescribeXml(byMetric))

        val custom = CustomMetricBasedLicensing(TestResourceRef.HOST, cores).withAdditiveCpuResourceKinds(TestResourceRef.DISK)
        val byCustom = configuration(custom)
        assertEquals(LicenseComputation.MetricSum("test_pack_test_hosts_host", "Uncategorized|cores"), custom.getLicenseComputation(byCustom))
        assertEquals("TestAdapter:test_pack_test_hosts_host:Uncategorized|cores", custom.expressionForDescribeXml(byCustom))
        assertEquals(setOf(TestResourceRef.DISK), custom.additiveCpuResourceKinds)

        val hostsOnly = testPack().withDataProviderDefinitions(hostsProvider()).createConfiguration()
        assertTrue(assertFailsWith<IllegalStateException> { MetricBasedLicensing(TestMetricRef.SERVICE_NAME).getLicenseComputation(hostsOnly) }
            .message!!.contains("[test_services]"))
    }

    @Test
    fun `the host's licence check refuses a licensed adapter, so it collects nothing`() {
        writeProperties()
        HostsCollector.collect = { resultOf(host("web-1", 10.0)) }
        val adapter = LicensedAdapter(configuration(ResourceBasedLicensing(TestResourceRef.HOST)))
        adapter.onConfigure(instanceConfig())
        adapter.onCollect(instanceConfig(), emptyList())

        assertNull(adapter.lastCollectionResult)
        assertTrue(adapter.lastCollectionException!!.message!!.startsWith("Licence refused, nothing was collected."))
        assertNull(HostsCollector.lastConnectionInfo)
    }
}

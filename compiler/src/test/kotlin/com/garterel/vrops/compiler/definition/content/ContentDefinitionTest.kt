/*
 * Tests how reports and resknd metric files on the pack select metrics and compile into report and
 * metric-file configurations, and which content definitions are rejected. The pack adds a computed
 * load metric tagged KPI to hosts, and selected lists the resource and metric types that a named
 * report's selector accepts across every provider.
 */
package com.garterel.vrops.compiler.definition.content

import com.garterel.exuno.common.ExUnoDataType
import com.garterel.exuno.common.ExUnoUnit
import com.garterel.exuno.definition.MetricDefinition
import com.garterel.vrops.compiler.*
import com.garterel.vrops.compiler.TestMetricRef.*
import com.garterel.vrops.compiler.TestResourceRef.*
import com.garterel.vrops.compiler.execution.configuration.ManagementPackConfiguration
import com.garterel.vrops.compiler.execution.configuration.content.CompleteMetricID
import org.junit.jupiter.api.Test
import kotlin.test.*

class ContentDefinitionTest {

    private fun pack() = testPack().withDataProviderDefinitions(hostsProvider().withSpecialTreatmentForResource(HOST) {
        // This anonymous MetricDefinition reports the KPI tag, so the KPI report picks it and no
        // other metric.
        it.withComputedMetrics(mapOf(object : MetricDefinition("load", "Load", ExUnoDataType.FLOAT, ExUnoUnit.NONE) { override fun hasTag(tag: String) = tag == "KPI" } to "cpu"))
    }, servicesProvider())

    // Runs the report's metricSelector over every metric of every resource in every provider and
    // returns resource type to metric type pairs; single throws unless exactly one report has the
    // label.
    private fun ManagementPackConfiguration.selected(report: String) = reportConfigurations.single { it.label == report }.let { config ->
        dataProviderConfigurations.values.flatMap { it.resourceTypeToConfiguration.values }.flatMap { resource ->
            resource.metricTypeToConfiguration.values.filter { config.metricSelector(resource, it) }.map { resource.resourceDefinition.type to it.metricType }
        }
    }

    @Test
    fun `reports and reskndmetric files compile into the configuration`() {
        val configuration = pack()
            .withReport(ReportDefinition("Host Usage").withMetrics(CPU, SERVICE_NAME).withLandscapeOrientation())
            .withReport(KpiReportDefinition)
            .withResKndMetricFile(ResKndMetricFile("hosts").withMetric(CPU, "CPU %")
                .withPlatformMetric(HOST, ResKndMetricFile.PlatformMetric.Health)
                .withFullySpecifiedMetric("Other", "vm", "cpu|ready", "Ready", "ms").withMetrics(SERVICE_HOST))
            .createConfiguration()

        // withMetrics can span providers: CPU comes from hosts and SERVICE_NAME from services.
        assertEquals(listOf("host" to "cpu_usage", "service" to "service_name"), configuration.selected("Host Usage"))
        assertEquals("LANDSCAPE", configuration.reportConfigurations.single { it.label == "Host Usage" }.orientation.name)
        // Report types are derived from the labels, so Host Usage becomes host_usage and KPIs
        // becomes kpis.
        assertEquals(setOf("host_usage", "kpis"), configuration.reportConfigurations.map { it.type }.toSet())
        assertEquals(listOf("host" to "load"), configuration.selected("KPIs"))
        val host = "test_pack_test_hosts_host"
        val service = "test_pack_test_services_service"
        val file = configuration.customResKndMetricConfigurations.single()
        // Metric refs resolve to the adapter kind, the full resource key, the grouped metric key
        // and a given or default label. Platform metrics map to fixed keys such as badge|health,
        // and fully specified metrics pass through unchanged.
        assertEquals(listOf(CompleteMetricID("TestAdapter", host, "Performance|cpu_usage", "CPU %"), CompleteMetricID("TestAdapter", host, "badge|health", "Health"),
            CompleteMetricID("Other", "vm", "cpu|ready", "Ready", "ms"), CompleteMetricID("TestAdapter", service, "Uncategorized|service_host", "Service Host")), file.metrics)
    }

    @Test
    fun `reports need exactly one kind of content and metric files need known metrics`() {
        // A report may take either listed metrics or a selector, not both, and a report with
        // neither fails at createConfiguration.
        assertFailsWith<Exception> { ReportDefinition("R").withMetrics(CPU).withMetricSelector { _, _ -> true } }
        assertTrue(assertFailsWith<Exception> { pack().withReport(ReportDefinition("Empty")).createConfiguration() }.message!!.startsWith("No content was defined"))
        assertTrue(assertFailsWith<ManagementPackConfiguration.Exception> {
            // A metric file naming a metric of a resource that the pack's providers lack fails,
            // and the message names that resource type.
            testPack().withDataProviderDefinitions(hostsProvider()).withResKndMetricFile("f", SERVICE_NAME).createConfiguration()
        }.message!!.endsWith("resource.type: service"))
    }
}

package com.garterel.vrops.compiler.definition.alerting

import com.garterel.exuno.common.ExUnoDataType
import com.garterel.exuno.common.ExUnoUnit
import com.garterel.exuno.definition.MetricDefinition
import com.garterel.vrops.compiler.TestErrorRef
import com.garterel.vrops.compiler.TestMetricRef
import com.garterel.vrops.compiler.TestResourceRef
import com.garterel.vrops.compiler.definition.resources.ResourceDefinition
import com.garterel.vrops.compiler.execution.configuration.alerting.AlertConfiguration
import com.garterel.vrops.compiler.execution.configuration.alerting.AllConfiguration
import com.garterel.vrops.compiler.execution.configuration.alerting.AnyConfiguration
import com.garterel.vrops.compiler.execution.configuration.alerting.Condition
import com.garterel.vrops.compiler.execution.configuration.alerting.NotConfiguration
import com.garterel.vrops.compiler.execution.configuration.alerting.SymptomConfiguration
import com.garterel.vrops.compiler.execution.configuration.alerting.TypeAndOperator
import com.garterel.vrops.compiler.execution.configuration.resources.ResourceConfiguration
import com.garterel.vrops.compiler.generation.DescribeEnums.AlertDefinition.AlertSubType
import com.garterel.vrops.compiler.generation.DescribeEnums.AlertDefinition.AlertType
import com.garterel.vrops.compiler.generation.DescribeEnums.AlertDefinition.State.Impact.Key
import com.garterel.vrops.compiler.generation.DescribeEnums.AlertDefinition.State.SymptomSet.Operator
import com.garterel.vrops.compiler.generation.DescribeEnums.Symptoms.Condition.Operator.DynamicThresholdMetricOrSuperMetric
import com.garterel.vrops.compiler.generation.DescribeEnums.Symptoms.Condition.Operator.NumericMetricOrProperty
import com.garterel.vrops.compiler.generation.DescribeEnums.Symptoms.Condition.Operator.StringMetric
import com.garterel.vrops.compiler.generation.DescribeEnums.Symptoms.Condition.Operator.StringProperty
import com.garterel.vrops.compiler.generation.DescribeEnums.Symptoms.Severity
import com.garterel.vrops.compiler.definition.alerting.SymptomSetNodeType.SET
import com.garterel.vrops.compiler.definition.alerting.SymptomSetNodeType.SETS
import com.garterel.vrops.compiler.hostsProvider
import com.garterel.vrops.compiler.testPack
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class AlertingDefinitionTest {
    private val key = "test_pack_test_hosts_host"

    private fun host(treatment: (ResourceDefinition) -> Unit): ResourceConfiguration = testPack()
        .withDataProviderDefinitions(hostsProvider().withSpecialTreatmentForResource(TestResourceRef.HOST, treatment))
        .createConfiguration().dataProviderConfigurations.getValue("test_hosts").resourceTypeToConfiguration.getValue("host")

    private val highCpu = SymptomDefinition("High CPU", Severity.Critical,
        Condition.MetricCondition(TestMetricRef.CPU, TypeAndOperator.NumericMetricOrProperty(NumericMetricOrProperty.GreaterThan), "90"))
    private val windows = SymptomDefinition("Windows", Severity.Info,
        Condition.MetricCondition(TestMetricRef.OS, TypeAndOperator.StringProperty(StringProperty.Equal), "windows"))
    private val diskFailed = SymptomDefinition("Disk failed", Severity.Warning, Condition.EventCondition("disk failed"), waitCycle = 2)

    private fun alert(label: String, set: SymptomSetNode, waitCycle: Int = 1) =
        AlertDefinition(label, AlertType.Hardware, AlertSubType.Performance, waitCycle, 1, Key.Risk, "Act", set)

    @Test
    fun `symptoms and alerts of a resource compile into its configuration`() {
        val host = host {
            it.withCustomSymptoms(highCpu, windows)
                .withCustomAlerts(alert("CPU on windows", RequireAll(diskFailed, RequireAny(Not(SymptomDefinition("Low CPU", Severity.Info,
                    Condition.MetricCondition(TestMetricRef.CPU, TypeAndOperator.NumericMetricOrProperty(NumericMetricOrProperty.LessThan), "5")))))))
        }

        val cpu = host.customSymptoms[0]
        assertEquals("symptom-$key-Performance-cpu_usage-GreaterThan-metric-Critical-${"90".hashCode()}", cpu.id)
        assertEquals("symptom-$key-Uncategorized-os-Equal-property-Info-${"windows".hashCode()}", host.customSymptoms[1].id)
        assertFalse(cpu.createAlertDefinitionForSymptom)

        val alert = host.customAlerts.single()
        assertEquals(Triple(AlertType.Hardware, Key.Risk, 1), Triple(alert.alertType, alert.impact, alert.waitCycle))
        val root = alert.symptomSetConfigurationNode as AllConfiguration
        assertEquals(SETS, root.symptomSetNodeType)
        val event = (root.triggers[0] as AllConfiguration).triggers.single() as SymptomConfiguration
        assertEquals("symptom-$key-Disk-failed-Contains-msg_event-Warning", event.id)
        assertEquals(2, event.waitCycle)
        val any = root.triggers[1] as AnyConfiguration
        assertEquals(SET, any.symptomSetNodeType)
        assertTrue(any.triggers.single() is NotConfiguration)
        assertEquals(listOf("Disk failed", "Low CPU"), alert.symptomSetConfigurationNode.symptoms.map { it.label })
        assertEquals("alert-all-all-${event.id}--any-not-${any.symptoms.single().id}---", alert.id)
    }

    @Test
    fun `symptom set nodes pick SET or SETS, limit the depth and floor the cycles`() {
        val flat = alert("flat", RequireAll(highCpu, Not(windows)), waitCycle = 0).build(key, host { }.metricTypeToConfiguration)
        assertEquals(SET, flat.symptomSetConfigurationNode.symptomSetNodeType)
        assertTrue(flat.symptomSetConfigurationNode.triggers[0] is SymptomConfiguration)
        assertEquals(1, flat.waitCycle)

        val or = AlertDefinition("or", AlertType.Network, AlertSubType.Availability, symptomSetOperator = Operator.Or,
            recommendationText = "", symptomConfigurations = *arrayOf(highCpu, windows))
        assertTrue(or.build(key, host { }.metricTypeToConfiguration).symptomSetConfigurationNode is AnyConfiguration)

        val tooDeep = alert("deep", RequireAll(RequireAny(RequireAll(highCpu))))
        assertEquals("SymptomSets cannot be nested more than two levels deep", assertFailsWith<Exception> { host { it.withCustomAlerts(tooDeep) } }.message)
    }

    @Test
    fun `a symptom with an alert becomes a single symptom alert`() {
        val host = host {
            it.withCustomSymptoms(SymptomDefinition("High CPU", Severity.Critical, highCpu.condition as Condition.MetricCondition, 3, 2)
                .withAlert("Reduce load", AlertType.Virtualization, AlertSubType.Capacity, Key.Efficiency))
        }
        assertTrue(host.customSymptoms.isEmpty())
        val alert = host.customAlerts.single()
        val symptom = alert.symptomSetConfigurationNode.symptoms.single()
        assertEquals("alert-all-${symptom.id}-", alert.id)
        assertEquals(listOf<Any>("High CPU", AlertType.Virtualization, AlertSubType.Capacity, Key.Efficiency, "Reduce load", 3, 2),
            listOf(alert.label, alert.alertType, alert.alertSubType, alert.impact, alert.recommendationText, alert.waitCycle, alert.cancelCycle))
        assertTrue(symptom.createAlertDefinitionForSymptom)
    }

    @Test
    fun `metric conditions must suit the metric`() {
        fun rejects(symptom: SymptomDefinition, vararg extra: (ResourceDefinition) -> Unit) = assertFailsWith<IllegalArgumentException> {
            host { resource -> extra.forEach { it(resource) }; resource.withCustomSymptoms(symptom) }
        }.message!!

        fun on(metric: TestMetricRef, typeAndOperator: TypeAndOperator) =
            SymptomDefinition("s", Severity.Warning, Condition.MetricCondition(metric, typeAndOperator, "1"))
        val dynamic = TypeAndOperator.DynamicThreshold(DynamicThresholdMetricOrSuperMetric.Above)
        val superDynamic = TypeAndOperator.DynamicThresholdSuperMetric(DynamicThresholdMetricOrSuperMetric.Above)

        assertTrue(rejects(SymptomDefinition("s", Severity.Warning, Condition.MetricCondition("missing", dynamic, "1"))).contains("does not exist"))
        assertTrue(rejects(on(TestMetricRef.CPU, dynamic), { it.withoutMetrics(TestMetricRef.CPU) }).contains("will not be returned"))
        assertTrue(rejects(on(TestMetricRef.OS, dynamic)).contains("data type is [STRING]"))
        assertTrue(rejects(on(TestMetricRef.CPU, dynamic), { r -> r.withSpecialTreatmentForMetric(TestMetricRef.CPU) { metricClass = com.garterel.exuno.common.ExUnoMetricClass.PROPERTY } })
            .contains("is a property"))
        assertTrue(rejects(on(TestMetricRef.CPU, superDynamic)).contains("super metric formula was not set"))
        assertTrue(rejects(on(TestMetricRef.CPU, TypeAndOperator.StringMetric(StringMetric.Is))).contains("data type is [FLOAT]"))
        assertTrue(rejects(on(TestMetricRef.OS, TypeAndOperator.NumericMetricOrProperty(NumericMetricOrProperty.Equal))).contains("[STRING]"))
        assertTrue(rejects(on(TestMetricRef.CPU, TypeAndOperator.MessageEvent())).contains("not supported for MetricCondition"))

        val superMetric = MetricDefinition("double_cpu", "Double CPU", ExUnoDataType.FLOAT, ExUnoUnit.NONE)
        val built = host { it.withComputedMetrics(mapOf(superMetric to "cpu*2")).withCustomSymptoms(
            SymptomDefinition("s", Severity.Warning, Condition.MetricCondition("double_cpu", superDynamic, "1"))) }
        assertEquals("dtsuper", built.customSymptoms.single().condition.typeAndOperator.type.toString())
        val metricEvent = host { it.withCustomSymptoms(on(TestMetricRef.OS, TypeAndOperator.MetricEvent())) }
        assertEquals("metric_event", metricEvent.customSymptoms.single().condition.typeAndOperator.type.toString())
    }

    @Test
    fun `symptom and alert ids must be unique on a resource`() {
        val shared = assertFailsWith<IllegalArgumentException> { host { it.withCustomSymptoms(highCpu).withCustomAlerts(alert("a", RequireAll(highCpu))) } }
        assertTrue(shared.message!!.contains("not unique") && shared.message!!.contains("High CPU"))
        val alerts = assertFailsWith<IllegalArgumentException> { host { it.withCustomAlerts(alert("a", RequireAll(highCpu)), alert("b", RequireAll(highCpu))) } }
        assertTrue(alerts.message!!.startsWith("Duplicate AlertDefinitions"))
    }

    @Test
    fun `an error definition becomes an alerting symptom on the adapter instance`() {
        val error = testPack().withDataProviderDefinitions(hostsProvider()).createConfiguration()
            .dataProviderConfigurations.getValue("test_hosts").errorDefinitions.getValue(TestErrorRef.TIMEOUT)
        val symptom = error.symptom
        val condition = symptom.condition as Condition.ErrorCondition
        assertEquals(Triple("Timeout", "5", "13"), Triple(condition.errorTypeLabel, condition.eventType, condition.eventSubType))
        assertEquals(listOf<Any>(Severity.Warning, AlertType.Application, AlertSubType.Availability, Key.Health, "Check the network", 1, 1),
            listOf(symptom.severity, symptom.alertType, symptom.alertSubType, symptom.alertImpact, symptom.alertRecommendation, symptom.waitCycle, symptom.cancelCycle))
        assertEquals("alert-all-${symptom.id}-", AlertConfiguration(symptom).id)
    }
}

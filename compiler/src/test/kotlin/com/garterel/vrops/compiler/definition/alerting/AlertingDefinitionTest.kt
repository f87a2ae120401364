/*
 * Tests how symptoms, alerts and error definitions declared on the test pack's host resource
 * compile into alerting configurations. It covers their generated ids, the SET or SETS type of
 * symptom set nodes, the depth and wait-cycle limits, the checks that tie a metric condition to
 * its metric, and the symptom made for each error. Symptoms are built with on and wrapped into
 * alerts with alert. They are attached through a resource treatment that host compiles, and the
 * result carries customSymptoms and customAlerts.
 */
package com.garterel.vrops.compiler.definition.alerting

import com.garterel.exuno.common.ExUnoDataType
import com.garterel.exuno.common.ExUnoMetricClass
import com.garterel.exuno.common.ExUnoUnit
import com.garterel.exuno.definition.MetricDefinition
import com.garterel.vrops.compiler.*
import com.garterel.vrops.compiler.TestErrorRef.*
import com.garterel.vrops.compiler.TestResourceRef.*
import com.garterel.vrops.compiler.TestMetricRef.*
import com.garterel.vrops.compiler.definition.alerting.SymptomSetNodeType.*
import com.garterel.vrops.compiler.definition.error.ErrorDefinition
import com.garterel.vrops.compiler.definition.resources.ResourceDefinition
import com.garterel.vrops.compiler.execution.configuration.alerting.*
import com.garterel.vrops.compiler.execution.configuration.alerting.TypeAndOperator.*
import com.garterel.vrops.compiler.generation.DescribeEnums.AlertDefinition.AlertSubType
import com.garterel.vrops.compiler.generation.DescribeEnums.AlertDefinition.AlertType
import com.garterel.vrops.compiler.generation.DescribeEnums.AlertDefinition.State.Impact.Key
import com.garterel.vrops.compiler.generation.DescribeEnums.Symptoms.Condition.Operator as Op
import com.garterel.vrops.compiler.generation.DescribeEnums.Symptoms.Severity
import org.junit.jupiter.api.Test
import kotlin.test.*

class AlertingDefinitionTest {
    // The compiled host's resource key, which every symptom and alert id below embeds.
    private val key = "test_pack_test_hosts_host"

    private fun host(treatment: (ResourceDefinition) -> Unit) = testPack()
        .withDataProviderDefinitions(hostsProvider().withSpecialTreatmentForResource(HOST, treatment))
        .createConfiguration().dataProviderConfigurations.getValue("test_hosts").resourceTypeToConfiguration.getValue("host")

    // A metric symptom with label s and severity Warning unless others are given.
    private fun on(metric: String, typeAndOperator: TypeAndOperator, value: String = "1", label: String = "s", severity: Severity = Severity.Warning) =
        SymptomDefinition(label, severity, Condition.MetricCondition(metric, typeAndOperator, value))

    private val highCpu = on("cpu_usage", NumericMetricOrProperty(Op.NumericMetricOrProperty.GreaterThan), "90", "High CPU", Severity.Critical)
    private val windows = on("os", StringProperty(Op.StringProperty.Equal), "windows", "Windows", Severity.Info)

    // Type, subtype, impact and recommendation stay fixed; only the symptom set, label and wait
    // cycle vary between tests.
    private fun alert(set: SymptomSetNode, label: String = "a", waitCycle: Int = 1) =
        AlertDefinition(label, AlertType.Hardware, AlertSubType.Performance, waitCycle, 1, Key.Risk, "Act", set)

    @Test
    fun `symptoms and alerts of a resource compile into its configuration`() {
        val lowCpu = on("cpu_usage", NumericMetricOrProperty(Op.NumericMetricOrProperty.LessThan), "5", "Low CPU")
        // withAlert gives this symptom its own single-symptom alert, so it shows up among
        // customAlerts rather than customSymptoms.
        val alerting = on("os", StringProperty(Op.StringProperty.Contains), "win", "Win").withAlert("Reduce", AlertType.Virtualization, AlertSubType.Capacity, Key.Efficiency)
        val host = host {
            it.withCustomSymptoms(highCpu, windows, alerting).withCustomAlerts(alert(RequireAll(
                SymptomDefinition("Disk failed", Severity.Warning, Condition.EventCondition("disk failed"), waitCycle = 2), RequireAny(Not(lowCpu)))))
        }

        // A metric symptom id joins symptom, the resource key, the metric group and type, the
        // operator, metric or property, the severity and the hash code of the threshold. For
        // highCpu those are Performance, cpu_usage, GreaterThan, metric, Critical and the hash of
        // 90.
        assertEquals(listOf("symptom-$key-Performance-cpu_usage-GreaterThan-metric-Critical-${"90".hashCode()}",
            "symptom-$key-Uncategorized-os-Equal-property-Info-${"windows".hashCode()}"), host.customSymptoms.map { it.id })
        // The symptom carrying withAlert comes first, followed by the alert given to
        // withCustomAlerts.
        val (single, alert) = host.customAlerts
        val symptom = single.symptomSetConfigurationNode.symptoms.single()
        // The single-symptom alert takes the symptom's label Win, the given type, subtype and
        // impact, and the recommendation Reduce. Its symptom is flagged to create an alert, while
        // highCpu is not.
        assertEquals("alert-all-${symptom.id}- Win 16 20 efficiency Reduce true false", with(single) { "$id $label $alertType $alertSubType $impact $recommendationText " } +
            "${symptom.createAlertDefinitionForSymptom} ${host.customSymptoms[0].createAlertDefinitionForSymptom}")
        // A bare symptom beside a nested node is wrapped in its own all node. So the root's first
        // trigger is an all node holding the event symptom, and its second is the any node.
        val root = alert.symptomSetConfigurationNode
        val event = (root.triggers[0] as AllConfiguration).triggers.single() as SymptomConfiguration
        val any = root.triggers[1] as AnyConfiguration
        // The root holds nodes, so it is SETS; the any node holds a single negated symptom, so it
        // is SET.
        assertEquals(listOf(SETS, SET), listOf(root.symptomSetNodeType, any.symptomSetNodeType))
        // An event symptom id uses the label with hyphens for spaces, Contains, msg_event and the
        // severity, with no value hash. The symptom keeps its own wait cycle of 2.
        assertEquals("symptom-$key-Disk-failed-Contains-msg_event-Warning" to 2, event.id to event.waitCycle)
        assertTrue(any.triggers.single() is NotConfiguration)
        // A node's symptoms list gathers every symptom below it in order, negated ones included.
        assertEquals(listOf("Disk failed", "Low CPU"), root.symptoms.map { it.label })
        // The alert id nests each node's kind and its children's ids, each followed by a hyphen:
        // all, then all with the event id, then any with not and the low-CPU id.
        assertEquals("alert-all-all-${event.id}--any-not-${any.symptoms.single().id}---", alert.id)
    }

    @Test
    fun `symptom set nodes pick SET or SETS, limit the depth and floor the cycles`() {
        // An empty treatment yields just the compiled host metrics, which are used to build an
        // alert outside a pack.
        val metrics = host { }.metricTypeToConfiguration
        // A node that holds only symptoms and a negation is flat, so it is SET, and a wait cycle
        // of 0 is raised to 1.
        val flat = alert(RequireAll(highCpu, Not(windows)), waitCycle = 0).build(key, metrics)
        assertEquals(SET, flat.symptomSetConfigurationNode.symptomSetNodeType)
        assertEquals(1, flat.waitCycle)
        // Three nested node levels exceed the limit, and the error mentions two levels.
        assertTrue(assertFailsWith<Exception> { host { it.withCustomAlerts(alert(RequireAll(RequireAny(RequireAll(highCpu))))) } }.message!!.contains("two levels"))
    }

    @Test
    fun `metric conditions must suit the metric`() {
        // The treatment runs before the symptom is added, so it can change the metric being
        // checked. The function returns the IllegalArgumentException message.
        fun rejects(symptom: SymptomDefinition, treatment: (ResourceDefinition) -> Unit = { }) =
            assertFailsWith<IllegalArgumentException> { host { treatment(it); it.withCustomSymptoms(symptom) } }.message!!
        val dynamic = DynamicThreshold(Op.DynamicThresholdMetricOrSuperMetric.Above)
        val superDynamic = DynamicThresholdSuperMetric(Op.DynamicThresholdMetricOrSuperMetric.Above)

        // The checks in turn: an unknown metric, an excluded metric, a string metric under a
        // dynamic threshold, and a metric turned into a property. Then a super-metric condition on
        // a metric without a formula, a string condition on a float, and an event operator in a
        // metric condition.
        assertTrue(rejects(on("missing", dynamic)).contains("does not exist"))
        assertTrue(rejects(on("cpu_usage", dynamic)) { it.withoutMetrics(CPU) }.contains("will not be returned"))
        assertTrue(rejects(on("os", dynamic)).contains("[STRING]"))
        assertTrue(rejects(on("cpu_usage", dynamic)) { it.withSpecialTreatmentForMetric(CPU) { metricClass = ExUnoMetricClass.PROPERTY } }.contains("is a property"))
        assertTrue(rejects(on("cpu_usage", superDynamic)).contains("formula was not set"))
        assertTrue(rejects(on("cpu_usage", StringMetric(Op.StringMetric.Is))).contains("[FLOAT]"))
        assertEquals("TypeAndOperator.MessageEvent is not supported for MetricCondition", rejects(on("cpu_usage", MessageEvent())))

        val superMetric = MetricDefinition("double_cpu", "Double CPU", ExUnoDataType.FLOAT, ExUnoUnit.NONE)
        // Once withComputedMetrics gives the metric a formula, the super-metric dynamic threshold
        // is accepted, and its type prints as dtsuper.
        assertEquals("dtsuper", host { it.withComputedMetrics(mapOf(superMetric to "cpu*2")).withCustomSymptoms(on("double_cpu", superDynamic)) }
            .customSymptoms.single().condition.typeAndOperator.type.toString())
    }

    @Test
    fun `an error definition becomes an alerting symptom unless excluded`() {
        // Compiles the hosts provider with the treatment applied to the timeout error and returns
        // the provider's error definitions keyed by error ref.
        fun errors(treatment: (ErrorDefinition) -> Unit) = testPack().withDataProviderDefinitions(hostsProvider().withSpecialTreatmentForError(TIMEOUT, treatment))
            .createConfiguration().dataProviderConfigurations.getValue("test_hosts").errorDefinitions
        // exclude drops the error, so no symptom is made for it.
        assertTrue(errors { it.exclude() }.isEmpty())
        // Without a treatment, the error becomes a symptom whose error condition carries the error
        // label Timeout.
        val symptom = errors { }.getValue(TIMEOUT).symptom
        assertEquals("Timeout", (symptom.condition as Condition.ErrorCondition).errorTypeLabel)
        // The symptom is Warning although the error is described as critical. It takes the error's
        // recommendation, waits one cycle and creates its own alert.
        assertEquals("Warning 15 18 health Check the network 1 true", with(symptom) { "$severity $alertType $alertSubType $alertImpact $alertRecommendation $waitCycle " +
            "$createAlertDefinitionForSymptom" })
        // An alert built directly from one symptom gets the id alert-all-, then the symptom id,
        // then a trailing hyphen.
        assertEquals("alert-all-${symptom.id}-", AlertConfiguration(symptom).id)
    }
}

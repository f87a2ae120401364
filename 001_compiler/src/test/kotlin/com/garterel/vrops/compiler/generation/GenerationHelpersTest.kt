package com.garterel.vrops.compiler.generation

import com.garterel.vrops.compiler.generation.DescribeEnums.AlertDefinition.AlertSubType
import com.garterel.vrops.compiler.generation.DescribeEnums.AlertDefinition.AlertType
import com.garterel.vrops.compiler.generation.DescribeEnums.AlertDefinition.State.Impact
import com.garterel.vrops.compiler.generation.DescribeEnums.AlertDefinition.State.SymptomSet
import com.garterel.vrops.compiler.generation.DescribeEnums.Symptoms
import com.garterel.vrops.compiler.generation.DescribeEnums.Symptoms.Condition.Operator
import com.garterel.vrops.compiler.generation.DescribeEnums.Traversal
import com.garterel.vrops.compiler.generation.IManagementPackGenerationTask.Companion.AdapterPropertiesFileKeys
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class GenerationHelpersTest {

    @Test
    fun `names are derived from the owner and the product`() {
        with(IManagementPackGenerationTask) {
            assertEquals("com.garterel.vrealize.adapter.bluemedora.mysql", getAdapterNamespace("Blue Medora", "My-SQL"))
            assertEquals("com.garterel.vrealize.adapter.mysql", getAdapterNamespace("", "My-SQL"))
            assertEquals("BlueMedoraMySQLAdapter", getAdapterClassName("Blue Medora", "My-SQL"))
            assertEquals("BlueMedoraMySQL.properties", propertiesFileName("Blue Medora", "My-SQL"))
            assertEquals("Blue Medora My SQL", getProductCodeNameWithSpaces("Blue Medora", "My SQL"))
            assertEquals("My SQL" to "MySQL.properties", getProductCodeNameWithSpaces(" ", "My SQL") to propertiesFileName(" ", "My SQL"))
        }
        assertEquals(listOf("adapter_folder_name", "product_owner", "target_product", "is_licensed", "is_licensable_by_adapter_instance"),
            AdapterPropertiesFileKeys.values().map { it.toString() })
    }

    @Test
    fun `a build step is printed under the current counter, which then moves on`() {
        val task = object : IManagementPackGenerationTask {
            override var buildStepCounter = 3
        }
        val out = ByteArrayOutputStream()
        val console = System.out
        System.setOut(PrintStream(out, true))
        try {
            task.printBuildStep("Write describe.xml")
        } finally {
            System.setOut(console)
        }
        assertEquals(listOf("*****", "* 3. Write describe.xml", "***"), out.toString().replace(Regex("\u001B\\[[0-9;]*m"), "").lines().filter { it.isNotBlank() })
        assertEquals(4, task.buildStepCounter)
    }

    @Test
    fun `describe enums give the texts of the describe file`() {
        assertEquals(listOf("16", "15", "18", "17", "19"), AlertType.values().map { it.toString() })
        assertEquals(listOf("18", "20", "22", "19", "21"), AlertSubType.values().map { it.toString() })
        assertEquals(listOf("and", "or", "self", "ancestor", "percent", "efficiency"), listOf(SymptomSet.Operator.And, SymptomSet.Operator.Or,
            SymptomSet.ApplyOn.Self, SymptomSet.ApplyOn.Ancestor, SymptomSet.Aggregation.Percent, Impact.Key.Efficiency).map { it.toString() })
        assertEquals(listOf("metric", "property", "metric_event", "fault", "msg_event", "smart", "dtmetric", "dtsuper"),
            Symptoms.Condition.Type.values().map { it.toString() })
        assertEquals(listOf("=", ">", ">=", "<", "<=", "!="), Operator.NumericMetricOrProperty.values().map { it.toString() })
        assertEquals(listOf("=", "!=", "equals", "notendwith", "abnormal", "exists", "numeric", "string"), listOf(Operator.StringMetric.Is,
            Operator.StringMetric.IsNot, Operator.MessageEvent.Equals, Operator.StringProperty.NotEndWith, Operator.DynamicThresholdMetricOrSuperMetric.Abnormal,
            Operator.MetricEvent.Exists, Symptoms.Condition.ValueType.Numeric, Symptoms.Condition.ValueType.String).map { it.toString() })
        assertEquals("Critical", Symptoms.Severity.Critical.toString())
        assertEquals(listOf("child", "~child", "/recursive", "/preferred", "/skip", "metric", "resource"), listOf(Traversal.PathDirection.Child,
            Traversal.PathDirection.Parent, Traversal.PathDirectionModifier.Recursive, Traversal.PathDirectionModifier.Preferred,
            Traversal.PathDirectionModifier.Skip, DescribeEnums.LicenseConfig.Type.Metric, DescribeEnums.LicenseConfig.Type.Resource).map { it.toString() })
        assertEquals(listOf("NAV", "VIEWS", "DASHBOARD", "GROUP", "AUTH", "ALL"), Traversal.UsedFor.values().map { it.toString() })
        assertFailsWith<IllegalStateException> { Traversal.PathDirection.Root.toString() }
    }
}

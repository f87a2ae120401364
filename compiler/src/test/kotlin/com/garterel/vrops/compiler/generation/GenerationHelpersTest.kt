/*
 * Pins the naming helpers on IManagementPackGenerationTask's companion, the console banner printed
 * for a build step, and the texts the describe enums render. The naming checks go from owner and
 * product to a namespace, an adapter class name, a spaced code name and a properties file name.
 * The banner test captures System.out and strips ANSI colour codes before comparing.
 */
package com.garterel.vrops.compiler.generation

import com.garterel.vrops.compiler.generation.DescribeEnums.AlertDefinition.AlertSubType
import com.garterel.vrops.compiler.generation.DescribeEnums.AlertDefinition.AlertType
import com.garterel.vrops.compiler.generation.DescribeEnums.Symptoms.Condition
import com.garterel.vrops.compiler.generation.DescribeEnums.Traversal
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.*

class GenerationHelpersTest {

    @Test
    fun `names are derived from the owner and the product`() {
        with(IManagementPackGenerationTask) {
            // Owner and product are lowercased with spaces and hyphens dropped; an empty owner
            // leaves its part out of the namespace.
            assertEquals("com.garterel.vrealize.adapter.bluemedora.mysql", getAdapterNamespace("Blue Medora", "My-SQL"))
            assertEquals("com.garterel.vrealize.adapter.mysql", getAdapterNamespace("", "My-SQL"))
            // The class name keeps each part's letter case, drops the separators and ends in
            // Adapter.
            assertEquals("BlueMedoraMySQLAdapter", getAdapterClassName("Blue Medora", "My-SQL"))
            assertEquals("Blue Medora My SQL" to "BlueMedoraMySQL.properties", getProductCodeNameWithSpaces("Blue Medora", "My SQL") to propertiesFileName("Blue Medora", "My-SQL"))
            // A blank owner is left out as well, with no leading space in the code name.
            assertEquals("My SQL" to "MySQL.properties", getProductCodeNameWithSpaces(" ", "My SQL") to propertiesFileName(" ", "My SQL"))
        }
    }

    @Test
    fun `a build step is printed under the current counter, which then moves on`() {
        val task = object : IManagementPackGenerationTask { override var buildStepCounter = 3 }
        val out = ByteArrayOutputStream()
        val console = System.out
        // Autoflush puts everything printed into the buffer before the console is restored.
        System.setOut(PrintStream(out, true))
        try {
            task.printBuildStep("Write describe.xml")
        } finally {
            System.setOut(console)
        }
        // With colour escapes removed and blank lines dropped, exactly the three banner lines
        // remain.
        assertEquals(listOf("*****", "* 3. Write describe.xml", "***"), out.toString().replace(Regex("\u001B\\[[0-9;]*m"), "").lines().filter { it.isNotBlank() })
        // The counter was 3 for the printed step and moves to 4 afterwards.
        assertEquals(4, task.buildStepCounter)
    }

    @Test
    fun `describe enums give the texts of the describe file`() {
        fun texts(vararg values: Enum<*>) = values.joinToString(",")
        // The alert enums print numeric codes in declaration order; the expected string fixes them
        // exactly.
        assertEquals("16,15,18,17,19 18,20,22,19,21", texts(*AlertType.values()) + " " + texts(*AlertSubType.values()))
        assertEquals("metric,property,metric_event,fault,msg_event,smart,dtmetric,dtsuper", texts(*Condition.Type.values()))
        assertEquals("=,>,>=,<,<=,!= =,!=", texts(*Condition.Operator.NumericMetricOrProperty.values()) + " " + texts(*Condition.Operator.StringMetric.values()))
        assertEquals("NAV,VIEWS,DASHBOARD,GROUP,AUTH,ALL child,~child,/recursive", texts(*Traversal.UsedFor.values()) + " " +
            texts(Traversal.PathDirection.Child, Traversal.PathDirection.Parent, Traversal.PathDirectionModifier.Recursive))
        // Root has no text, so its toString throws IllegalStateException.
        assertFailsWith<IllegalStateException> { Traversal.PathDirection.Root.toString() }
    }
}

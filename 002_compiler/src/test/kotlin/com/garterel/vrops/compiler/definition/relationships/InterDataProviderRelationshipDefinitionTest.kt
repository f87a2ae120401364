package com.garterel.vrops.compiler.definition.relationships

import com.garterel.exuno.defref.IExUnoMetricDefRef
import com.garterel.vrops.compiler.TestMetricRef
import com.garterel.vrops.compiler.execution.configuration.relationships.ChildContainsParent
import com.garterel.vrops.compiler.execution.configuration.relationships.CommaSeparatedChildContainsParent
import com.garterel.vrops.compiler.execution.configuration.relationships.CommaSeparatedParentContainsChild
import com.garterel.vrops.compiler.execution.configuration.relationships.EqualStringValues
import com.garterel.vrops.compiler.execution.configuration.relationships.InterDataProviderRelationshipConfiguration
import com.garterel.vrops.compiler.execution.configuration.relationships.ParentContainsChild
import com.garterel.vrops.compiler.hostsProvider
import com.garterel.vrops.compiler.servicesProvider
import com.garterel.vrops.compiler.testPack
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class InterDataProviderRelationshipDefinitionTest {

    private fun compile(vararg links: Pair<IExUnoMetricDefRef, IExUnoMetricDefRef>) = testPack()
        .withDataProviderDefinitions(hostsProvider(), servicesProvider())
        .apply { links.forEach { withInterDataProviderRelationship(it.first, it.second, EqualStringValues) } }
        .createConfiguration()

    @Test
    fun `an inter data provider relationship compiles into the pack's relationship configurations`() {
        val configuration = compile(TestMetricRef.HOST_NAME to TestMetricRef.SERVICE_HOST)

        val relationship = configuration.interDataProviderRelationshipConfigurations.relationships.single()
        assertEquals(listOf("test_pack_test_hosts_host", "host_name", "test_pack_test_services_service", "service_host"),
            listOf(relationship.parentResourceKey, relationship.parentMetricConfiguration.metricType,
                relationship.childResourceKey, relationship.childMetricConfiguration.metricType))
        val host = configuration.dataProviderConfigurations.getValue("test_hosts").resourceTypeToConfiguration.getValue("host")
        val service = configuration.dataProviderConfigurations.getValue("test_services").resourceTypeToConfiguration.getValue("service")
        assertEquals(listOf(relationship) to emptyList(), host.getRelatedInterDataProviderRelationships(configuration.interDataProviderRelationshipConfigurations))
        assertEquals(emptyList<InterDataProviderRelationshipConfiguration>() to listOf(relationship),
            service.getRelatedInterDataProviderRelationships(configuration.interDataProviderRelationshipConfigurations))
    }

    @Test
    fun `inter data provider relationships need two collectors, string metrics and no repeats or cycles`() {
        fun rejects(vararg links: Pair<IExUnoMetricDefRef, IExUnoMetricDefRef>) =
            assertFailsWith<InterDataProviderRelationshipConfiguration.Exception> { compile(*links) }.message!!

        assertTrue(rejects(TestMetricRef.HOST_NAME to TestMetricRef.DISK_NAME).startsWith("InterDataProviderRelationship cannot be defined for resources within the same data collector"))
        assertEquals("Metric 'cpu_usage' on resource type Test Pack Host  must be of type STRING to be used for InterDataProviderRelationshipConfigurations.",
            rejects(TestMetricRef.CPU to TestMetricRef.SERVICE_HOST))
        assertTrue(rejects(TestMetricRef.HOST_NAME to TestMetricRef.SERVICE_HOST, TestMetricRef.HOST_NAME to TestMetricRef.SERVICE_HOST)
            .startsWith("Detected duplicate InterDataProviderRelationship objects"))
        assertTrue(rejects(TestMetricRef.HOST_NAME to TestMetricRef.SERVICE_HOST, TestMetricRef.SERVICE_HOST to TestMetricRef.HOST_NAME)
            .startsWith("Detected cyclic InterDataProviderRelationship objects"))
        compile(TestMetricRef.HOST_NAME to TestMetricRef.SERVICE_HOST, TestMetricRef.OS to TestMetricRef.SERVICE_NAME)
    }

    @Test
    fun `the value comparisons match parent and child values`() {
        assertTrue(EqualStringValues("Web-1", "web-1") && !EqualStringValues("web-1", "web-2"))
        assertTrue(ChildContainsParent("web", "WEB-1.local") && !ChildContainsParent("WEB-1.local", "web"))
        assertTrue(ParentContainsChild("WEB-1.local", "web") && !ParentContainsChild("web", "WEB-1.local"))
        assertTrue(CommaSeparatedChildContainsParent("b", "a, B ,c"))
        assertFalse(CommaSeparatedChildContainsParent("b", "a,bc"))
        assertTrue(CommaSeparatedParentContainsChild("a, B", "b") && !CommaSeparatedParentContainsChild("a,bc", "b"))
    }
}

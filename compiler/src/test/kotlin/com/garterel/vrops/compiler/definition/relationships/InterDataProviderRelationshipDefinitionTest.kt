/*
 * Checks that inter data provider relationships compile into the pack's relationship
 * configurations and that invalid ones are rejected. Each relationship joins a metric on one
 * collector's resource, the parent, to a metric on another collector's resource, the child. Every
 * case goes through compile, which registers the hosts and services providers and adds one
 * EqualStringValues relationship per pair before creating the configuration.
 */
package com.garterel.vrops.compiler.definition.relationships

import com.garterel.exuno.defref.IExUnoMetricDefRef
import com.garterel.vrops.compiler.*
import com.garterel.vrops.compiler.TestMetricRef.*
import com.garterel.vrops.compiler.execution.configuration.relationships.EqualStringValues
import com.garterel.vrops.compiler.execution.configuration.relationships.InterDataProviderRelationshipConfiguration
import org.junit.jupiter.api.Test
import kotlin.test.*

class InterDataProviderRelationshipDefinitionTest {

    // Pairs are added in the order given, first element as parent and second as child, so passing
    // a pair twice or passing it with its reverse reaches the duplicate and cycle checks; those
    // failures surface as exceptions from this call.
    private fun compile(vararg links: Pair<IExUnoMetricDefRef, IExUnoMetricDefRef>) = testPack().withDataProviderDefinitions(hostsProvider(), servicesProvider())
        .apply { links.forEach { withInterDataProviderRelationship(it.first, it.second, EqualStringValues) } }.createConfiguration()

    @Test
    fun `an inter data provider relationship compiles into the pack's relationship configurations`() {
        val relationship = compile(HOST_NAME to SERVICE_HOST).interDataProviderRelationshipConfigurations.relationships.single()
        // Resource keys carry the pack and collector prefix, as in test_pack_test_hosts_host,
        // while the metric types stay the bare metric keys.
        assertEquals(listOf("test_pack_test_hosts_host", "host_name", "test_pack_test_services_service", "service_host"), listOf(relationship.parentResourceKey,
            relationship.parentMetricConfiguration.metricType, relationship.childResourceKey, relationship.childMetricConfiguration.metricType))
    }

    @Test
    fun `inter data provider relationships need two collectors, string metrics and no repeats or cycles`() {
        // Returns the failure message so each case can match a fragment of it; the !! also
        // requires the exception to carry a message.
        fun rejects(vararg links: Pair<IExUnoMetricDefRef, IExUnoMetricDefRef>) =
            assertFailsWith<InterDataProviderRelationshipConfiguration.Exception> { compile(*links) }.message!!
        // Both metrics come from the hosts provider, so the link never leaves one collector.
        assertTrue(rejects(HOST_NAME to DISK_NAME).contains("within the same data collector"))
        // CPU holds a number, so it cannot be compared by equal string values.
        assertTrue(rejects(CPU to SERVICE_HOST).contains("'cpu_usage' on resource type Test Pack Host  must be of type STRING"))
        assertTrue(rejects(HOST_NAME to SERVICE_HOST, HOST_NAME to SERVICE_HOST).startsWith("Detected duplicate"))
        assertTrue(rejects(HOST_NAME to SERVICE_HOST, SERVICE_HOST to HOST_NAME).startsWith("Detected cyclic"))
    }
}

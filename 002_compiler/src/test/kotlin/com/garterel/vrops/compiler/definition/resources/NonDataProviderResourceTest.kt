package com.garterel.vrops.compiler.definition.resources

import com.garterel.exuno.common.ExUnoDataType
import com.garterel.exuno.common.ExUnoUnit
import com.garterel.vrops.compiler.TestMetricRef
import com.garterel.vrops.compiler.TestResourceRef
import com.garterel.vrops.compiler.definition.ManagementPackDefinition
import com.garterel.vrops.compiler.definition.resources.CustomResourceDefinition.AggregateMetricDefinition
import com.garterel.vrops.compiler.execution.configuration.relationships.EqualStringValues
import com.garterel.vrops.compiler.execution.configuration.relationships.ExternalRelationshipByName
import com.garterel.vrops.compiler.execution.configuration.relationships.ExternalRelationshipType
import com.garterel.vrops.compiler.execution.configuration.resources.CustomResourceConfiguration
import com.garterel.vrops.compiler.execution.configuration.resources.CustomResourceConfiguration.AggregateMetricConfiguration.Operation
import com.garterel.vrops.compiler.execution.configuration.resources.CustomResourceConfiguration.ExistenceCriteria
import com.garterel.vrops.compiler.execution.configuration.resources.CustomResourceConfiguration.ExternalKind
import com.garterel.vrops.compiler.execution.configuration.resources.CustomResourceConfiguration.SuperMetric
import com.garterel.vrops.compiler.hostsProvider
import com.garterel.vrops.compiler.servicesProvider
import com.garterel.vrops.compiler.testPack
import com.integrien.alive.common.adapter3.ResourceKey
import com.vmware.tvs.vrealize.adapter.core.data.Resource
import com.vmware.tvs.vrealize.adapter.core.extensions.relationships.RelationshipInfo
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class NonDataProviderResourceTest {
    private val hostKey = "test_pack_test_hosts_host"

    private fun vmRelationship() = ExternalRelationshipByName(
        RelationshipInfo("VMWARE", "VirtualMachine", null, RelationshipInfo.KEY_TYPE.RESOURCE_NAME), ExternalRelationshipType.PARENT_OF_EXTERNAL)

    /** Hosts (parent of VMWARE VirtualMachine) with disks, and services. */
    private fun pack(): ManagementPackDefinition = testPack().withDataProviderDefinitions(
        hostsProvider().withSpecialTreatmentForResource(TestResourceRef.HOST) { it.withExternalRelationships(vmRelationship()) }, servicesProvider())

    private fun cluster(vararg criteria: ExistenceCriteria) =
        CustomResourceDefinition("Cluster", "cluster", "Cluster", listOf(criteria.toSet())).withChildren(setOf(TestResourceRef.HOST)) { true }

    private fun build(custom: CustomResourceDefinition, pack: ManagementPackDefinition = pack()) =
        pack.withCustomResourceDefinitions(custom).createConfiguration().customResourceConfigurations.single()

    private fun resource(name: String, kind: String, adapterKind: String = "TestAdapter") = Resource(ResourceKey(name, kind, adapterKind))

    @Test
    fun `tag resources compile into tag configurations, also from external relationships`() {
        val configuration = testPack().withDataProviderDefinitions(hostsProvider().withSpecialTreatmentForResource(TestResourceRef.HOST) {
            it.withExternalRelationships(vmRelationship().withTagResourceParentOfExternalKind("All VMs", "vm_tag", "VM Tag"),
                ExternalRelationshipByName(RelationshipInfo("VMWARE", "Datastore", null, RelationshipInfo.KEY_TYPE.RESOURCE_NAME), ExternalRelationshipType.PARENT_OF_EXTERNAL)
                    .withTagResourceParentOfExternalKind("All VMs", "vm_tag", "VM Tag"))
        }).withTagResources(TagResourceDefinition("Web Hosts", "web_hosts", "Web Hosts")
            .withChildren(setOf(TestResourceRef.HOST)) { it.resourceName.startsWith("web") }
            .withParents(setOf(TestResourceRef.DISK)) { false }
            .createTagForEachAdapterInstance()).createConfiguration()

        val web = configuration.tagResourceConfigurations.single { it.resourceKind == "web_hosts" }
        assertEquals(listOf<Any>("Web Hosts", "Web Hosts", true, setOf(TestResourceRef.HOST), setOf(TestResourceRef.DISK)),
            listOf(web.resourceName, web.resourceKindLabel, web.isPerAdapterInstance, web.relatedChildKinds, web.relatedParentKinds))
        assertTrue(web.childFilterFunction(resource("web-1", hostKey)) && !web.childFilterFunction(resource("db-1", hostKey)))

        val vms = configuration.tagResourceConfigurations.single { it.resourceKind == "vm_tag" }
        assertEquals("All VMs" to mapOf("VMWARE" to setOf("VirtualMachine", "Datastore")), vms.resourceName to vms.externalAdapterToResources)
        assertFalse(vms.isPerAdapterInstance)
        assertTrue(vms.childFilterFunction(resource("vm-1", "VirtualMachine", "VMWARE")))
        assertFalse(vms.childFilterFunction(resource("vm-1", "VirtualMachine", "Other")))

        assertEquals("A TagResourceDefinition must have at least one child or parent.",
            assertFailsWith<TagResourceDefinition.Exception> { testPack().withDataProviderDefinitions(hostsProvider())
                .withTagResources(TagResourceDefinition("t", "t", "t")).createConfiguration() }.message)
    }

    @Test
    fun `custom resources compile with their kinds, super metrics and aggregate metrics`() {
        val total = SuperMetric("total", "Total", arrayOf("Sums"), "sum(cpu)", ExUnoDataType.FLOAT, ExUnoUnit.NONE)
        val custom = build(cluster(ExistenceCriteria.AlwaysReturn(), ExistenceCriteria.HasRelationshipChain(TestResourceRef.HOST, TestResourceRef.DISK))
            .withParents(setOf(TestResourceRef.SERVICE)) { true }
            .withExternalRelationships(vmRelationship())
            .withSuperMetrics(total)
            .withAggregateMetrics(AggregateMetricDefinition("avg_cpu", "Average CPU", listOf("CPU"), ExUnoDataType.FLOAT, ExUnoUnit.NONE, Operation.Average, setOf(TestMetricRef.CPU))))

        assertEquals(listOf("Cluster", "cluster", "Cluster"), listOf(custom.resourceName, custom.resourceKind, custom.resourceKindLabel))
        assertEquals(setOf(hostKey) to setOf("test_pack_test_services_service"), custom.childKindKeys to custom.parentKindKeys)
        assertEquals(setOf(total), custom.superMetrics)
        val average = custom.aggregateMetricConfigurations.single()
        assertEquals(mapOf(hostKey to setOf("Performance|cpu_usage")), average.resourceKindToMetricKeyString)
        assertEquals(5.0, average.operation.calculate(listOf(2.0, 4.0, 9.0)))
        assertTrue(custom.reliesOnExternalRelationships)
        assertEquals("that will exist if the following chain is present: [collector type: test_hosts, resource type: host] -> [collector type: test_hosts, resource type: disk]",
            custom.existenceCriteriaSets.single().last().description)
    }

    @Test
    fun `custom resources reject missing criteria and unfit metrics`() {
        fun rejects(custom: CustomResourceDefinition) = assertFailsWith<Exception> { build(custom) }.message!!
        fun aggregate(type: String, metric: TestMetricRef, dataType: ExUnoDataType = ExUnoDataType.FLOAT, units: ExUnoUnit = ExUnoUnit.NONE) =
            AggregateMetricDefinition(type, type, listOf("G"), dataType, units, Operation.Sum, setOf(metric))

        assertEquals("A set of existence criteria was not provided for CustomResourceDefinition with kind cluster", rejects(cluster()))
        assertTrue(rejects(cluster(ExistenceCriteria.AlwaysReturn()).withAggregateMetrics(aggregate("a", TestMetricRef.OS, ExUnoDataType.STRING)))
            .startsWith("AggregateMetricDefinition instances only support the creation of numeric metrics"))
        assertEquals("The following metrics are from resources that are not children of this custom kind: used_percent",
            rejects(cluster(ExistenceCriteria.AlwaysReturn()).withAggregateMetrics(aggregate("a", TestMetricRef.DISK_USED))))
        assertTrue(rejects(cluster(ExistenceCriteria.AlwaysReturn()).withAggregateMetrics(aggregate("a", TestMetricRef.CPU, units = ExUnoUnit.PERCENT)))
            .startsWith("The units on the MetricConfiguration (NONE) did not match (PERCENT)"))
        assertTrue(rejects(cluster(ExistenceCriteria.AlwaysReturn()).withAggregateMetrics(aggregate("a", TestMetricRef.REQUESTS)))
            .startsWith("The dataType on the MetricConfiguration (COUNTER) did not match (FLOAT)"))
        assertTrue(rejects(cluster(ExistenceCriteria.AlwaysReturn()).withAggregateMetrics(aggregate("a", TestMetricRef.CPU), aggregate("a", TestMetricRef.CPU).copy(operation = Operation.Maximum)))
            .contains("metric types were duplicated on the cluster CustomResourceDefinition: a"))
        assertTrue(rejects(cluster(ExistenceCriteria.AlwaysReturn()).withSuperMetrics(SuperMetric("s", "S", arrayOf(), "f", ExUnoDataType.STRING, ExUnoUnit.NONE)))
            .startsWith("The following SuperMetric instances have a non-numeric data type"))
    }

    @Test
    fun `relationship chains must follow known relationships`() {
        fun accepts(chain: ExistenceCriteria.HasRelationshipChain, pack: ManagementPackDefinition = pack()) = build(cluster(chain), pack)
        fun rejects(chain: ExistenceCriteria.HasRelationshipChain) =
            assertFailsWith<CustomResourceDefinition.RelationshipChainValidationException> { accepts(chain) }.message!!
        val vm = ExternalKind("VMWARE", "VirtualMachine")
        val datastore = ExternalKind("VMWARE", "Datastore")

        accepts(ExistenceCriteria.HasRelationshipChain(TestResourceRef.HOST, vm, datastore))
        accepts(ExistenceCriteria.HasRelationshipChain(TestResourceRef.HOST, TestResourceRef.SERVICE),
            pack().withInterDataProviderRelationship(TestMetricRef.HOST_NAME, TestMetricRef.SERVICE_HOST, EqualStringValues))
        build(cluster(ExistenceCriteria.HasRelationshipChain(vm, TestResourceRef.HOST)).withExternalRelationships(vmRelationship()))

        assertTrue(rejects(ExistenceCriteria.HasRelationshipChain(TestResourceRef.HOST, TestResourceRef.SERVICE))
            .startsWith("A relationship from [collector type: test_services, resource type: service] to [collector type: test_hosts, resource type: host] was not found!"))
        assertTrue(rejects(ExistenceCriteria.HasRelationshipChain(TestResourceRef.DISK))
            .startsWith("A relationship between custom kind cluster and [collector type: test_hosts, resource type: disk] is not defined"))
        assertTrue(rejects(ExistenceCriteria.HasRelationshipChain(vm, TestResourceRef.HOST))
            .startsWith("A relationship between custom kind cluster and [adapter kind: VMWARE, resource kind: VirtualMachine] is not defined"))
        assertTrue(rejects(ExistenceCriteria.HasRelationshipChain(TestResourceRef.HOST, datastore)).startsWith("A relationship from [adapter kind: VMWARE"))
        val limit = "Chains may contain at most two sequential external kinds, which must appear at the end of the chain"
        assertEquals(limit, rejects(ExistenceCriteria.HasRelationshipChain(TestResourceRef.HOST, vm, datastore, vm)))
        assertEquals(limit, rejects(ExistenceCriteria.HasRelationshipChain(TestResourceRef.HOST, vm, datastore, TestResourceRef.HOST)))
    }
}

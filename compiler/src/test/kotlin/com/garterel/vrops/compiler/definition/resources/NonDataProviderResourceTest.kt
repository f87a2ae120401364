/*
 * Exercises resources that no data provider collects directly: tag resources, which group local or
 * external resources, and custom resources with existence criteria, children, parents, super
 * metrics and aggregate metrics. The helpers share one base pack in which hosts are parents of
 * external VirtualMachine resources matched by name. cluster wraps its criteria into one set with
 * hosts as children, and build compiles a pack holding that single custom resource and returns its
 * only configuration. Tests check both the compiled fields and the messages of rejected
 * definitions, including relationship chains that must follow relationships the pack declares.
 */
package com.garterel.vrops.compiler.definition.resources

import com.garterel.exuno.common.ExUnoDataType.*
import com.garterel.exuno.common.ExUnoUnit
import com.garterel.vrops.compiler.*
import com.garterel.vrops.compiler.TestMetricRef.*
import com.garterel.vrops.compiler.TestResourceRef.*
import com.garterel.vrops.compiler.definition.ManagementPackDefinition
import com.garterel.vrops.compiler.definition.resources.CustomResourceDefinition.AggregateMetricDefinition
import com.garterel.vrops.compiler.execution.configuration.relationships.*
import com.garterel.vrops.compiler.execution.configuration.resources.CustomResourceConfiguration.*
import com.garterel.vrops.compiler.execution.configuration.resources.CustomResourceConfiguration.AggregateMetricConfiguration.Operation
import com.garterel.vrops.compiler.execution.configuration.resources.CustomResourceConfiguration.ExistenceCriteria.HasRelationshipChain
import com.integrien.alive.common.adapter3.ResourceKey
import com.vmware.tvs.vrealize.adapter.core.data.Resource
import com.vmware.tvs.vrealize.adapter.core.extensions.relationships.RelationshipInfo
import org.junit.jupiter.api.Test
import kotlin.test.*

class NonDataProviderResourceTest {
    private val hostKey = "test_pack_test_hosts_host"
    private val vm = ExternalKind("VMWARE", "VirtualMachine")
    private val datastore = ExternalKind("VMWARE", "Datastore")

    // Makes the host the parent of resources of the given external kind, keyed by resource name.
    private fun parentOf(kind: ExternalKind) = ExternalRelationshipByName(
        RelationshipInfo(kind.adapterKind, kind.resourceKind, null, RelationshipInfo.KEY_TYPE.RESOURCE_NAME), ExternalRelationshipType.PARENT_OF_EXTERNAL)

    // Each call starts from a new testPack(), so relationships added in one test do not leak into
    // another.
    private fun pack(): ManagementPackDefinition = testPack().withDataProviderDefinitions(
        hostsProvider().withSpecialTreatmentForResource(HOST) { it.withExternalRelationships(parentOf(vm)) }, servicesProvider())

    // All criteria go into one set inside a one-element list; with no arguments that set is empty,
    // which the rejection test expects to fail. The child filter accepts every host.
    private fun cluster(vararg criteria: ExistenceCriteria) =
        CustomResourceDefinition("Cluster", "cluster", "Cluster", listOf(criteria.toSet())).withChildren(setOf(HOST)) { true }

    // single() also requires exactly one custom resource configuration to come out.
    private fun build(custom: CustomResourceDefinition, pack: ManagementPackDefinition = pack()) =
        pack.withCustomResourceDefinitions(custom).createConfiguration().customResourceConfigurations.single()

    // ResourceKey takes the name, then the resource kind, then the adapter kind.
    private fun resource(name: String, kind: String, adapterKind: String) = Resource(ResourceKey(name, kind, adapterKind))

    @Test
    fun `tag resources compile into tag configurations, also from external relationships`() {
        // Both external relationships declare the same tag kind vm_tag, so they compile into one
        // tag configuration whose adapter map merges both resource kinds.
        val tags = testPack().withDataProviderDefinitions(hostsProvider().withSpecialTreatmentForResource(HOST) {
            it.withExternalRelationships(parentOf(vm).withTagResourceParentOfExternalKind("All VMs", "vm_tag", "VM Tag"),
                parentOf(datastore).withTagResourceParentOfExternalKind("All VMs", "vm_tag", "VM Tag"))
        }).withTagResources(TagResourceDefinition("Web Hosts", "web_hosts", "Web")
            .withChildren(setOf(HOST)) { it.resourceName.startsWith("web") }
            .withParents(setOf(DISK)) { false }.createTagForEachAdapterInstance()).createConfiguration().tagResourceConfigurations

        val web = tags.single { it.resourceKind == "web_hosts" }
        // Tag configurations keep the child and parent kinds as the references given, not as
        // resource keys.
        assertEquals(listOf<Any>(true, setOf(HOST), setOf(DISK)), listOf(web.isPerAdapterInstance, web.relatedChildKinds, web.relatedParentKinds))

        val vms = tags.single { it.resourceKind == "vm_tag" }
        assertEquals(mapOf("VMWARE" to setOf("VirtualMachine", "Datastore")), vms.externalAdapterToResources)
        // The filter of an external tag checks the adapter kind as well: the same name and kind
        // under adapter Other is rejected.
        assertTrue(vms.childFilterFunction(resource("vm-1", "VirtualMachine", "VMWARE")) && !vms.childFilterFunction(resource("vm-1", "VirtualMachine", "Other")))
        // A tag resource with neither children nor parents fails compilation.
        assertFailsWith<TagResourceDefinition.Exception> { testPack().withDataProviderDefinitions(hostsProvider())
            .withTagResources(TagResourceDefinition("t", "t", "t")).createConfiguration() }
    }

    @Test
    fun `custom resources compile with their kinds, super metrics and aggregate metrics`() {
        val total = SuperMetric("total", "Total", arrayOf("Sums"), "sum(cpu)", FLOAT, ExUnoUnit.NONE)
        // AlwaysReturn and the host to disk chain sit in the same criteria set.
        val custom = build(cluster(ExistenceCriteria.AlwaysReturn(), HasRelationshipChain(HOST, DISK))
            .withParents(setOf(SERVICE)) { true }.withSuperMetrics(total)
            .withAggregateMetrics(AggregateMetricDefinition("avg", "Avg", listOf("CPU"), FLOAT, ExUnoUnit.NONE, Operation.Average, setOf(CPU))))

        // Unlike tag configurations, custom kinds compile their children and parents to resource
        // keys.
        assertEquals(setOf(hostKey) to setOf("test_pack_test_services_service"), custom.childKindKeys to custom.parentKindKeys)
        assertEquals(setOf(total), custom.superMetrics)
        val average = custom.aggregateMetricConfigurations.single()
        // Each child kind's key maps to the metric key with its group prefix, here
        // Performance|cpu_usage for CPU.
        assertEquals(mapOf(hostKey to setOf("Performance|cpu_usage")), average.resourceKindToMetricKeyString)
    }

    @Test
    fun `custom resources reject missing criteria and unfit metrics`() {
        // Any exception type is accepted, so these cases pin down the message only.
        fun rejects(custom: CustomResourceDefinition) = assertFailsWith<Exception> { build(custom) }.message!!
        fun aggregate(metric: TestMetricRef) = AggregateMetricDefinition("a", "a", listOf("G"), FLOAT, ExUnoUnit.NONE, Operation.Sum, setOf(metric))
        val always = { cluster(ExistenceCriteria.AlwaysReturn()) }

        assertTrue(rejects(cluster()).startsWith("A set of existence criteria was not provided"))
        // DISK_USED belongs to disks, and only hosts are children of the cluster, so the metric is
        // named as unfit.
        assertTrue(rejects(always().withAggregateMetrics(aggregate(DISK_USED))).endsWith("not children of this custom kind: used_percent"))
        // The two aggregates differ in operation but share the key a, and the key alone counts as
        // a duplicate.
        assertTrue(rejects(always().withAggregateMetrics(aggregate(CPU), aggregate(CPU).copy(operation = Operation.Maximum)))
            .endsWith("duplicated on the cluster CustomResourceDefinition: a"))
        // A STRING super metric is refused because super metrics must be numeric.
        assertTrue(rejects(always().withSuperMetrics(SuperMetric("s", "S", arrayOf(), "f", STRING, ExUnoUnit.NONE))).contains("non-numeric data type"))
    }

    @Test
    fun `relationship chains must follow known relationships`() {
        // Chains mix local resource references and external kinds, hence vararg Any.
        fun rejects(vararg entries: Any) = assertFailsWith<CustomResourceDefinition.RelationshipChainValidationException> { build(cluster(HasRelationshipChain(*entries))) }.message!!

        // Host to VM follows the pack's external relationship, and two external kinds in a row are
        // still allowed.
        build(cluster(HasRelationshipChain(HOST, vm, datastore)))
        // Host to disk stays valid even after the disk's own relationship list is cleared.
        build(cluster(HasRelationshipChain(HOST, DISK)), testPack().withDataProviderDefinitions(hostsProvider().withSpecialTreatmentForResource(DISK) { it.apply { relationships.clear() } }))
        // Host to service is valid only once the inter data provider relationship links them;
        // without it the same chain is rejected below.
        build(cluster(HasRelationshipChain(HOST, SERVICE)),
            pack().withInterDataProviderRelationship(HOST_NAME, SERVICE_HOST, EqualStringValues))

        // The message names the pair from the service side toward the host.
        assertTrue(rejects(HOST, SERVICE)
            .startsWith("A relationship from [collector type: test_services, resource type: service] to [collector"))
        // A chain must start at a child of the cluster, and disks are not children of it.
        assertTrue(rejects(DISK).contains("cluster and [collector type: test_hosts, resource type: disk] is not"))
        assertTrue(rejects(vm, HOST).contains("cluster and [adapter kind: VMWARE, resource kind: VirtualMachine]"))
        // Hosts in this pack parent only virtual machines, not datastores.
        assertTrue(rejects(HOST, datastore).startsWith("A relationship from [adapter kind: VMWARE, resource kind: Datastore]"))
        // A chain that goes on past two external kinds in a row is refused.
        assertTrue(rejects(HOST, vm, datastore, HOST).startsWith("Chains may contain at most two sequential external kinds"))
    }
}

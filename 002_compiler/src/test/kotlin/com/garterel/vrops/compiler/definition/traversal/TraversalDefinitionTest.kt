package com.garterel.vrops.compiler.definition.traversal

import com.garterel.vrops.compiler.TestMetricRef
import com.garterel.vrops.compiler.TestResourceRef
import com.garterel.vrops.compiler.definition.ManagementPackDefinition
import com.garterel.vrops.compiler.definition.resources.CustomResourceDefinition
import com.garterel.vrops.compiler.definition.resources.TagResourceDefinition
import com.garterel.vrops.compiler.execution.configuration.relationships.EqualStringValues
import com.garterel.vrops.compiler.execution.configuration.relationships.ExternalRelationshipByName
import com.garterel.vrops.compiler.execution.configuration.relationships.ExternalRelationshipType
import com.garterel.vrops.compiler.execution.configuration.resources.CustomResourceConfiguration.ExistenceCriteria
import com.garterel.vrops.compiler.generation.DescribeEnums.Traversal.PathDirection.Child
import com.garterel.vrops.compiler.generation.DescribeEnums.Traversal.PathDirection.Parent
import com.garterel.vrops.compiler.generation.DescribeEnums.Traversal.PathDirection.Root
import com.garterel.vrops.compiler.generation.DescribeEnums.Traversal.PathDirectionModifier
import com.garterel.vrops.compiler.generation.DescribeEnums.Traversal.UsedFor
import com.garterel.vrops.compiler.hostsProvider
import com.garterel.vrops.compiler.servicesProvider
import com.garterel.vrops.compiler.testPack
import com.vmware.tvs.vrealize.adapter.core.extensions.relationships.RelationshipInfo
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class TraversalDefinitionTest {
    private val host = "test_pack_test_hosts_host"
    private val disk = "test_pack_test_hosts_disk"

    private fun external(kind: String, type: ExternalRelationshipType) =
        ExternalRelationshipByName(RelationshipInfo("VMWARE", kind, null, RelationshipInfo.KEY_TYPE.RESOURCE_NAME), type)

    /** Hosts parent VMWARE VirtualMachine and Datastore and are children of VMWARE HostSystem; services are children of hosts. */
    private fun pack(): ManagementPackDefinition = testPack()
        .withDataProviderDefinitions(hostsProvider().withSpecialTreatmentForResource(TestResourceRef.HOST) {
            it.withExternalRelationships(external("VirtualMachine", ExternalRelationshipType.PARENT_OF_EXTERNAL),
                external("Datastore", ExternalRelationshipType.PARENT_OF_EXTERNAL), external("HostSystem", ExternalRelationshipType.CHILD_OF_EXTERNAL))
        }, servicesProvider())
        .withInterDataProviderRelationship(TestMetricRef.HOST_NAME, TestMetricRef.SERVICE_HOST, EqualStringValues)
        .withTagResources(TagResourceDefinition("All Hosts", "all_hosts", "All Hosts").withChildren(setOf(TestResourceRef.HOST)) { true })
        .withCustomResourceDefinitions(CustomResourceDefinition("Cluster", "cluster", "Cluster", listOf(setOf(ExistenceCriteria.AlwaysReturn())))
            .withChildren(setOf(TestResourceRef.HOST)) { true })

    private fun fromHost(vararg paths: Path) = pack().withTraversalSpecs(TraversalFromLocalResource("T", TestResourceRef.HOST, "icon", "d", UsedFor.UINavigation, *paths))
        .createConfiguration().traversalSpecConfigurations.single()

    private fun rejected(vararg paths: Path) = assertFailsWith<RuntimeException> { fromHost(*paths) }.message!!

    @Test
    fun `traversal specs from local, tag and custom roots compile into path configurations`() {
        val spec = fromHost(Path(LocalResource(TestResourceRef.DISK, Child)), Path(LocalResource(TestResourceRef.SERVICE, Child)),
            Path(ExternalResource("VMWARE", "VirtualMachine", Child)), Path(LocalResourceFromTag("all_hosts", Parent)))
        assertEquals(listOf("T", host, "icon", "NAV"), listOf(spec.traversalName, spec.rootKind, spec.iconName, spec.usedFor.toString()))
        assertEquals(listOf(
            "TestAdapter::$host||TestAdapter::$disk::child",
            "TestAdapter::$host||TestAdapter::test_pack_test_services_service::child",
            "TestAdapter::$host||VMWARE::VirtualMachine::child",
            "TestAdapter::$host||TestAdapter::all_hosts::~child"), spec.pathConfigurations.map { it.toString() })

        val configuration = pack()
            .withTraversalSpecs(TraversalFromTagResource("Tags", "all_hosts", "icon", "d", UsedFor.AllPurposes, Path(LocalResource(TestResourceRef.HOST, Child))),
                TraversalFromCustomResource("Clusters", "cluster", "icon", "d", UsedFor.AllPurposes,
                    Path(LocalResource(TestResourceRef.HOST, Child), LocalResource(TestResourceRef.DISK, Child))))
            .createConfiguration()
        assertEquals(mapOf("Tags" to "TestAdapter::all_hosts||TestAdapter::$host::child",
            "Clusters" to "TestAdapter::cluster||TestAdapter::$host::child||TestAdapter::$disk::child"),
            configuration.traversalSpecConfigurations.associate { it.traversalName to it.pathConfigurations.single().toString() })
    }

    @Test
    fun `paths must follow defined relationships`() {
        assertTrue(rejected(Path(LocalResource(TestResourceRef.DISK, Child), LocalResource(TestResourceRef.SERVICE, Child)))
            .startsWith("A relationship was not found between kinds $disk and test_pack_test_services_service"))
        assertTrue(rejected(Path(ExternalResource("VMWARE", "HostSystem", Child))).startsWith("An external relationship was not found"))
        assertTrue(rejected(Path(ExternalResource("VMWARE", "VirtualMachine", Child, listOf(PathDirectionModifier.Recursive))))
            .startsWith("Direction modifiers are not yet supported"))
        assertTrue(rejected(Path(LocalResourceFromTag("all_hosts", Child))).startsWith("A resource of type $host was not found as a parent of tag"))
        assertTrue(rejected(Path(LocalResource(TestResourceRef.DISK, Child), LocalCustomResource("cluster", Parent)))
            .startsWith("A relationship was not found between custom resource cluster and local resource $disk"))
        assertTrue(rejected(Path(LocalResource(TestResourceRef.DISK, Child), LocalResource(TestResourceRef.DISK, Child))).startsWith("The path contains cycles"))
        assertTrue(rejected(Path(LocalResource(TestResourceRef.DISK, Root))).startsWith("PathDirection.Root is reserved for the first element in a path"))
        assertTrue(rejected(Path(LocalResourceFromTag("nowhere", Child))).startsWith("A TagResourceConfiguration was not found"))
        assertFailsWith<IllegalStateException> {
            pack().withTraversalSpecs(TraversalFromTagResource("T", "nowhere", "i", "d", UsedFor.AllPurposes)).createConfiguration()
        }
    }

    @Test
    fun `paths may not list the same two kinds in opposite orders`() {
        val vm = ExternalResource("VMWARE", "VirtualMachine", Child)
        val datastore = ExternalResource("VMWARE", "Datastore", Child)
        fromHost(Path(vm, datastore), Path(vm, datastore))
        assertTrue(rejected(Path(vm, datastore), Path(datastore, vm)).startsWith("The following resources are represented in opposite order"))
    }

    @Test
    fun `traversal spec extensions compile and check their entries`() {
        fun extend(vararg entries: PathEntry) = pack()
            .withTraversalSpecExtensions(TraversalSpecExtensionDefinition("Ext", "vSphere Hosts", "VMWARE", ExtensionPath(*entries)))
            .createConfiguration().traversalSpecExtensionConfigurations.single()

        val extension = extend(ExternalResource("VMWARE", "HostSystem", Root),
            LocalResource(TestResourceRef.HOST, Child), ExternalResource("VMWARE", "VirtualMachine", Child, listOf(PathDirectionModifier.Skip)))
        assertEquals(listOf("Ext", "vSphere Hosts", "VMWARE"), listOf(extension.traversalName, extension.parentTraversalName, extension.parentAdapterKind))
        assertEquals("VMWARE::HostSystem||TestAdapter::$host::child||VMWARE::VirtualMachine::child/skip", extension.paths.single().toString())

        fun rejects(vararg entries: PathEntry) = assertFailsWith<IllegalArgumentException> { extend(*entries) }.message!!
        assertEquals("The first element in a path must have a path direction of root!", rejects(LocalResource(TestResourceRef.HOST, Child)))
        assertEquals("The first element in a path must have a path direction of root!",
            rejects(ExternalResource("VMWARE", "HostSystem", Root), LocalResource(TestResourceRef.HOST, Root)))
        assertTrue(rejects(ExternalResource("VMWARE", "VirtualMachine", Root), LocalResource(TestResourceRef.HOST, Child))
            .startsWith("An external relationship between VirtualMachine was not found"))
        assertEquals("Custom resources are not yet supported for Extension Paths", rejects(LocalCustomResource("cluster", Root)))
    }
}

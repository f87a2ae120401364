/*
 * Checks that traversal specs and traversal spec extensions compile into path configurations, and
 * that paths not backed by a declared relationship are rejected. The shared pack links hosts to
 * disks, to services through an inter data provider relationship, to external VirtualMachine and
 * Datastore kinds below them and to a HostSystem kind above them. It also adds an all_hosts tag
 * and a cluster custom resource over hosts. fromHost compiles one traversal rooted at hosts, and
 * rejected returns its failure message, so most cases read the string form of each path.
 */
package com.garterel.vrops.compiler.definition.traversal

import com.garterel.vrops.compiler.*
import com.garterel.vrops.compiler.TestMetricRef.*
import com.garterel.vrops.compiler.TestResourceRef.*
import com.garterel.vrops.compiler.definition.resources.CustomResourceDefinition
import com.garterel.vrops.compiler.definition.resources.TagResourceDefinition
import com.garterel.vrops.compiler.execution.configuration.relationships.*
import com.garterel.vrops.compiler.execution.configuration.resources.CustomResourceConfiguration.ExistenceCriteria
import com.garterel.vrops.compiler.generation.DescribeEnums.Traversal.PathDirection.*
import com.garterel.vrops.compiler.generation.DescribeEnums.Traversal.PathDirectionModifier
import com.garterel.vrops.compiler.generation.DescribeEnums.Traversal.UsedFor
import com.vmware.tvs.vrealize.adapter.core.extensions.relationships.RelationshipInfo
import org.junit.jupiter.api.Test
import kotlin.test.*

class TraversalDefinitionTest {
    // Qualified kinds as they appear in path strings: adapter kind, then resource key, joined by
    // ::.
    private val host = "TestAdapter::test_pack_test_hosts_host"
    private val disk = "TestAdapter::test_pack_test_hosts_disk"
    // External entries carry their own direction; Child means the path moves down to them.
    private val vm = ExternalResource("VMWARE", "VirtualMachine", Child)
    private val datastore = ExternalResource("VMWARE", "Datastore", Child)

    private fun external(kind: String, type: ExternalRelationshipType) =
        ExternalRelationshipByName(RelationshipInfo("VMWARE", kind, null, RelationshipInfo.KEY_TYPE.RESOURCE_NAME), type)

    /** Hosts parent VMWARE VirtualMachine and Datastore, are children of HostSystem and parents of services. */
    private fun pack() = testPack()
        .withDataProviderDefinitions(hostsProvider().withSpecialTreatmentForResource(HOST) {
            it.withExternalRelationships(external("VirtualMachine", ExternalRelationshipType.PARENT_OF_EXTERNAL),
                external("Datastore", ExternalRelationshipType.PARENT_OF_EXTERNAL), external("HostSystem", ExternalRelationshipType.CHILD_OF_EXTERNAL))
        }, servicesProvider())
        .withInterDataProviderRelationship(HOST_NAME, SERVICE_HOST, EqualStringValues)
        .withTagResources(TagResourceDefinition("All Hosts", "all_hosts", "All Hosts").withChildren(setOf(HOST)) { true })
        .withCustomResourceDefinitions(CustomResourceDefinition("Cluster", "cluster", "Cluster", listOf(setOf(ExistenceCriteria.AlwaysReturn())))
            .withChildren(setOf(HOST)) { true }.withExternalRelationships(external("VirtualMachine", ExternalRelationshipType.PARENT_OF_EXTERNAL)))

    // The root is HOST, so every path string starts with the host kind.
    private fun fromHost(vararg paths: Path) = pack().withTraversalSpecs(TraversalFromLocalResource("T", HOST, "icon", "d", UsedFor.UINavigation, *paths))
        .createConfiguration().traversalSpecConfigurations.single()

    // Any runtime exception counts, since different checks throw different types.
    private fun rejected(vararg paths: Path) = assertFailsWith<RuntimeException> { fromHost(*paths) }.message!!

    @Test
    fun `traversal specs from local, tag and custom roots compile into path configurations`() {
        val spec = fromHost(Path(LocalResource(DISK, Child)), Path(LocalResource(SERVICE, Child)), Path(vm), Path(LocalResourceFromTag("all_hosts", Parent)),
            Path(LocalCustomResource("cluster", Parent), LocalResource(HOST, Child)), Path(LocalCustomResource("cluster", Parent), vm))
        assertEquals("test_pack_test_hosts_host", spec.rootKind)
        // Hops are joined by ||; a hop ends in ::child when moving down and in ::~child when
        // moving up to a parent, as the tag and cluster hops show.
        assertEquals(listOf("$host||$disk::child", "$host||TestAdapter::test_pack_test_services_service::child", "$host||VMWARE::VirtualMachine::child",
            "$host||TestAdapter::all_hosts::~child", "$host||TestAdapter::cluster::~child||$host::child", "$host||TestAdapter::cluster::~child||VMWARE::VirtualMachine::child"),
            spec.pathConfigurations.map { it.toString() })

        // Tag and custom roots begin their path with TestAdapter:: and the kind exactly as named,
        // without the test_pack prefix local kinds get.
        val configuration = pack().withTraversalSpecs(TraversalFromTagResource("Tags", "all_hosts", "i", "d", UsedFor.AllPurposes, Path(LocalResource(HOST, Child))),
            TraversalFromCustomResource("Clusters", "cluster", "i", "d", UsedFor.AllPurposes, Path(LocalResource(HOST, Child), LocalResource(DISK, Child))))
            .createConfiguration()
        assertEquals(mapOf("Tags" to "TestAdapter::all_hosts||$host::child", "Clusters" to "TestAdapter::cluster||$host::child||$disk::child"),
            configuration.traversalSpecConfigurations.associate { it.traversalName to it.pathConfigurations.single().toString() })
    }

    @Test
    fun `paths must follow defined relationships in one order`() {
        // Disks have no relationship to services, so the second hop fails.
        assertTrue(rejected(Path(LocalResource(DISK, Child), LocalResource(SERVICE, Child))).startsWith("A relationship was not found between kinds"))
        // HostSystem is declared as a parent of hosts, so reaching it in the Child direction finds
        // nothing.
        assertTrue(rejected(Path(ExternalResource("VMWARE", "HostSystem", Child))).startsWith("An external relationship was not found"))
        // Modifiers are refused on traversal paths, while extension paths below accept Skip.
        assertTrue(rejected(Path(vm.copy(directionModifiers = listOf(PathDirectionModifier.Recursive)))).startsWith("Direction modifiers are not yet supported"))
        // The tag is a parent of hosts, so it has to be entered in the Parent direction.
        assertTrue(rejected(Path(LocalResourceFromTag("all_hosts", Child))).contains("was not found as a parent of tag"))
        // The cluster is reachable only upward from hosts, not from disks or downward from the
        // root.
        assertTrue(rejected(Path(LocalResource(DISK, Child), LocalCustomResource("cluster", Parent))).contains("between custom resource cluster"))
        assertTrue(rejected(Path(LocalCustomResource("cluster", Child))).contains("between custom resource cluster"))
        // Visiting disk twice counts as a cycle.
        assertTrue(rejected(Path(LocalResource(DISK, Child), LocalResource(DISK, Child))).startsWith("The path contains cycles"))
        // Root is kept for the first entry of extension paths.
        assertTrue(rejected(Path(LocalResource(DISK, Root))).startsWith("PathDirection.Root is reserved"))
        // The same pair of external kinds in opposite orders across two paths is refused.
        assertTrue(rejected(Path(vm, datastore), Path(datastore, vm)).contains("represented in opposite order"))
    }

    @Test
    fun `traversal spec extensions compile and check their entries`() {
        // An extension adds paths to the parent traversal named by the second argument under the
        // given adapter kind.
        fun extend(vararg entries: PathEntry) = pack().withTraversalSpecExtensions(TraversalSpecExtensionDefinition("Ext", "vSphere Hosts", "VMWARE", ExtensionPath(*entries)))
            .createConfiguration().traversalSpecExtensionConfigurations.single()
        fun rejects(vararg entries: PathEntry) = assertFailsWith<IllegalArgumentException> { extend(*entries) }.message!!
        // Extension paths must begin with a Root entry, here an external kind.
        val hostSystem = ExternalResource("VMWARE", "HostSystem", Root)

        val extension = extend(hostSystem, LocalResource(HOST, Child), vm.copy(directionModifiers = listOf(PathDirectionModifier.Skip)))
        assertEquals("vSphere Hosts", extension.parentTraversalName)
        // A modifier shows as a /skip suffix on its hop, and the root hop has no direction suffix.
        assertEquals("VMWARE::HostSystem||$host::child||VMWARE::VirtualMachine::child/skip", extension.paths.single().toString())

        val rootFirst = "The first element in a path must have a path direction of root!"
        assertEquals(rootFirst, rejects(LocalResource(HOST, Child)))
        // Hosts parent VMs rather than being their children, so the hop from a VM root down to a
        // host has no relationship.
        assertTrue(rejects(vm.copy(direction = Root), LocalResource(HOST, Child)).startsWith("An external relationship between"))
        // Custom resources are refused even as the root.
        assertEquals("Custom resources are not yet supported for Extension Paths", rejects(LocalCustomResource("cluster", Root)))
    }
}

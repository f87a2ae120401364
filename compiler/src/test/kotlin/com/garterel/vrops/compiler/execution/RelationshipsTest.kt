/*
 * Tests the relationships that collection cycles send: those collected by a provider,
 * inter-provider matches, tag and custom resources, and external relationships to resources of
 * other adapters. The init block points the static collectors at a fixed inventory: h1 linked to
 * d1, h2 running windows, and services s1 on h1 and s2 on h3. JUnit builds a new test instance for
 * each test by default, so each test starts from that inventory. Tests seed the adapter's
 * suiteAPIClient client with other adapters' resources, through which external relationships are
 * resolved, and then read relationships through `cycle` as sorted "kind:name>kind:name" strings.
 */
package com.garterel.vrops.compiler.execution

import com.garterel.vrops.compiler.*
import com.garterel.vrops.compiler.definition.ManagementPackDefinition
import com.garterel.vrops.compiler.definition.resources.CustomResourceDefinition
import com.garterel.vrops.compiler.definition.resources.TagResourceDefinition
import com.garterel.vrops.compiler.execution.configuration.relationships.*
import com.garterel.vrops.compiler.execution.configuration.resources.CustomResourceConfiguration.ExistenceCriteria.AlwaysReturn
import com.garterel.vrops.compiler.execution.configuration.resources.CustomResourceConfiguration.ExistenceCriteria.HasRelationshipChain
import com.garterel.vrops.compiler.execution.configuration.resources.CustomResourceConfiguration.ExternalKind
import com.integrien.alive.common.adapter3.ResourceKey
import com.integrien.alive.common.adapter3.config.ResourceConfig
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig
import com.vmware.tvs.vrealize.adapter.core.extensions.relationships.RelationshipInfo
import com.vmware.tvs.vrealize.adapter.core.extensions.relationships.RelationshipInfo.KEY_TYPE
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Relationships as the host receives them from collection cycles ([UnlicensedManagementPackExecutor.onCollect]). */
class RelationshipsTest {
    /**
     * Kept as fields so that the same objects are used both as collected resources and as link
     * ends.
     */
    private val h1 = host("h1", 10.0)
    private val d1 = disk("d1", 50.0)

    init {
        HostsCollector.collect = { resultOf(h1, host("h2", 20.0, os = "windows"), d1, disk("d2", 60.0), links = listOf(h1 to d1)) }
        ServicesCollector.collect = { resultOf(service("s1", "h1"), service("s2", "h3")) }
    }

    /**
     * Looks up resources of kind vm in adapter kind "Other" by their resource name.
     */
    private val vmByName = RelationshipInfo("Other", "vm", "", KEY_TYPE.RESOURCE_NAME)

    private fun pack(vararg hostRelationships: ExternalRelationship) = testPack().withDataProviderDefinitions(
        hostsProvider().withSpecialTreatmentForResource(TestResourceRef.HOST) { it.withExternalRelationships(*hostRelationships) },
        servicesProvider())

    /**
     * Properties are written before the adapter is configured from the pack.
     */
    private fun adapter(pack: ManagementPackDefinition, vararg properties: String) = writeProperties(*properties).let { configuredAdapter(pack) }

    /** Runs one cycle and gives the relationships sent, as "kind:name>kind:name" with the kind's last word. */
    private fun TestAdapter.cycle(): List<String> {
        onCollect(instanceConfig(), emptyList<ResourceConfig>())
        assertNull(lastCollectionException)
        // Keeps only the kind's last underscore-separated word, so test_pack_test_hosts_host
        // becomes "host".
        fun name(resource: ResourceKey) = resource.resourceKind.substringAfterLast('_') + ":" + resource.resourceName
        return lastCollectionResult!!.relationships.map { name(it.parent) + ">" + name(it.child) }.sorted()
    }

    @Test
    fun `a cycle sends collected, inter-data-provider, tag, custom and external relationships`() {
        val adapter = adapter(pack(ExternalRelationshipByName(vmByName, ExternalRelationshipType.CHILD_OF_EXTERNAL))
            .withInterDataProviderRelationship(TestMetricRef.HOST_NAME, TestMetricRef.SERVICE_HOST, EqualStringValues)
            .withTagResources(TagResourceDefinition("All Hosts", "hosttag", "Host Tag").withChildren(setOf(TestResourceRef.HOST)) { it.resourceName == "h1" })
            .withCustomResourceDefinitions(CustomResourceDefinition("Fleet", "fleet", "Fleet", listOf(setOf(AlwaysReturn()))).withChildren(setOf(TestResourceRef.DISK)) { true }))
        // A foreign vm named h1, so the by-name external relationship makes it h1's parent.
        adapter.suiteAPIClient.client.addResource("h1", "Other", "vm", emptyList(), emptyMap())

        // These are all sent from the first cycle. Fleet takes both disks, the tag takes only h1,
        // and s2 has no match because no host h3 was collected.
        val local = listOf("fleet:Fleet>disk:d1", "fleet:Fleet>disk:d2", "host:h1>disk:d1", "host:h1>service:s1", "hosttag:All Hosts>host:h1")
        assertEquals(local, adapter.cycle())
        // The external relationship appears only from the second cycle on.
        assertEquals(local + "vm:h1>host:h1", adapter.cycle())
    }

    @Test
    fun `external relationships match by name or by metric, in the given direction, with value manipulation and multiplicity`() {
        val adapter = adapter(pack(
            ExternalRelationshipByName(vmByName, ExternalRelationshipType.CHILD_OF_EXTERNAL).withTagResourceParentOfExternalKind("Machines", "vmtag", "VM Tag"),
            ExternalRelationshipByMetric(TestMetricRef.OS, RelationshipInfo("Other", "image", "Config|os", KEY_TYPE.PROPERTY),
                ExternalRelationshipType.PARENT_OF_EXTERNAL, { listOf("$it-image") }, ExternalRelationshipMethod.ONE_TO_MANY),
            ExternalRelationshipByMetric(TestMetricRef.HOST_NAME, RelationshipInfo("Other", "physical", "", KEY_TYPE.RESOURCE_NAME), ExternalRelationshipType.CHILD_OF_EXTERNAL)))
        val inventory = adapter.suiteAPIClient.client
        // Two vms are both named h1 and differ only in their id identifier; the expected list
        // holds a single vm:h1 relationship.
        inventory.addResource("h1", "Other", "vm", listOf(ResourceIdentifierConfig("id", "1", true)), emptyMap())
        inventory.addResource("h1", "Other", "vm", listOf(ResourceIdentifierConfig("id", "2", true)), emptyMap())
        // Adapter kind "Another" does not match "Other", so this h2 gains no vm relationship.
        inventory.addResource("h2", "Another", "vm", emptyList(), emptyMap())
        // The OS value is turned into "<os>-image", and each match is one-to-many. h1's "linux"
        // reaches i1 and i2 despite the case difference in i2, h2's "windows" reaches i4, and i3's
        // plain "linux" matches nothing.
        listOf("i1" to "linux-image", "i2" to "LINUX-image", "i3" to "linux", "i4" to "windows-image").forEach { (name, os) ->
            inventory.addResource(name, "Other", "image", emptyList(), mapOf("Config|os" to os))
        }
        // Matched through h2's host_name value, with h2 as the child of the physical resource.
        inventory.addResource("h2", "Other", "physical", emptyList(), emptyMap())

        adapter.cycle()
        // The first cycle is run only so that the external relationships are in place;
        // host-to-disk and host-to-service links are filtered out.
        val external = adapter.cycle().filterNot { it.startsWith("host:h1>disk") || it.startsWith("host:h1>service") }
        // The vm tag becomes the parent of the external vm it was declared on.
        assertEquals(listOf("host:h1>image:i1", "host:h1>image:i2", "host:h2>image:i4", "physical:h2>host:h2", "vm:h1>host:h1", "vmtag:Machines>vm:h1"), external)
    }

    @Test
    fun `external relationships are synchronised on the second cycle and then every sync interval, within the relationship maximum`() {
        val adapter = adapter(pack(ExternalRelationshipByName(vmByName, ExternalRelationshipType.CHILD_OF_EXTERNAL)), "relationship_sync_interval=3")
        val inventory = adapter.suiteAPIClient.client
        inventory.addResource("h1", "Other", "vm", emptyList(), emptyMap())
        // vm h2 is added after cycle 3 and first appears in cycle 6. Cycles 2 to 5 keep sending
        // the h1 relationship.
        val cycles = (1..6).map { cycle -> adapter.cycle().filter { it.startsWith("vm") }.also { if (cycle == 3) inventory.addResource("h2", "Other", "vm", emptyList(), emptyMap()) } }
        assertEquals(listOf(emptyList(), listOf("vm:h1>host:h1"), listOf("vm:h1>host:h1"), listOf("vm:h1>host:h1"), listOf("vm:h1>host:h1")), cycles.take(5))
        assertEquals(listOf("vm:h1>host:h1", "vm:h2>host:h2"), cycles[5])

        writeProperties("max_relationships_per_collection=2")
        // The cap limits all relationships in a cycle, not only the external ones.
        assertEquals(2, adapter.cycle().size)
    }

    @Test
    fun `inter-data-provider relationships compare the parent's and child's values with the given comparison`() {
        // s1 names two hosts in a comma-separated list, with a space and different case; s3 names
        // "h", which is no host.
        ServicesCollector.collect = { resultOf(service("s1", "h1, H2"), service("s2", "h3"), service("s3", "h")) }
        val adapter = adapter(pack().withInterDataProviderRelationship(TestMetricRef.HOST_NAME, TestMetricRef.SERVICE_HOST, CommaSeparatedChildContainsParent))
        // The comma-separated comparison gives s1 both h1 and h2 as parents.
        assertEquals(listOf("host:h1>disk:d1", "host:h1>service:s1", "host:h2>service:s1"), adapter.cycle())

        // Arguments are (parent, child), and the containment checks ignore case.
        assertTrue(ChildContainsParent("Web", "my-web-1") && !ChildContainsParent("web-1", "web"))
        assertTrue(ParentContainsChild("web-1", "WEB") && !ParentContainsChild("web", "web-1"))
        assertTrue(EqualStringValues("Web", "wEB") && !EqualStringValues("web", "web1"))
        // The split parent items are compared after trimming, but the child is not, so " b" fails.
        assertTrue(CommaSeparatedParentContainsChild("a, B", "b") && !CommaSeparatedParentContainsChild("a, b", " b"))
        // The parent value is not trimmed, so " a" matches no item.
        assertFalse(CommaSeparatedChildContainsParent(" a", "a,b"))
    }

    @Test
    fun `tag resources take their filtered children and parents, per adapter instance when asked`() {
        val adapter = adapter(pack().withTagResources(
            TagResourceDefinition("Linux", "ostag", "OS Tag").withChildren(setOf(TestResourceRef.HOST, TestResourceRef.SERVICE)) { it.resourceName != "h2" },
            TagResourceDefinition("Disks", "disktag", "Disk Tag").withParents(setOf(TestResourceRef.DISK)) { it.resourceName == "d2" }.createTagForEachAdapterInstance()))
        // A child filter makes the tag the parent of the accepted hosts and services, while a
        // parent filter reverses the direction, giving disk d2 as the parent of Disks.
        assertEquals(listOf("disk:d2>disktag:Disks", "host:h1>disk:d1", "ostag:Linux>host:h1", "ostag:Linux>service:s1", "ostag:Linux>service:s2"), adapter.cycle())
        val disksTag = adapter.lastCollectionResult!!.resources.filter { it.resourceKind == "disktag" }
        // createTagForEachAdapterInstance gives the single Disks tag an adapter_instance_id
        // identifier.
        assertEquals(listOf("7"), disksTag.map { it.getIdentifierValue("adapter_instance_id") })
    }

    @Test
    fun `custom resources exist always or, one cycle after meeting any of their criteria sets, by their relationship chains`() {
        // Served needs a HOST-to-SERVICE chain, which the inter-provider relationship h1>s1
        // supplies. Either needs a SERVICE chain or a DISK chain, and Orphan shares Either's
        // SERVICE criterion but accepts no children.
        val served = CustomResourceDefinition("Served", "served", "Served", listOf(setOf(HasRelationshipChain(TestResourceRef.HOST, TestResourceRef.SERVICE))))
            .withChildren(setOf(TestResourceRef.HOST)) { true }
        val either = CustomResourceDefinition("Either", "either", "Either",
            listOf(setOf(HasRelationshipChain(TestResourceRef.SERVICE)), setOf(HasRelationshipChain(TestResourceRef.DISK))))
            .withChildren(setOf(TestResourceRef.DISK, TestResourceRef.SERVICE)) { it.resourceName == "d1" }
        val orphan = CustomResourceDefinition("Orphan", "orphan", "Orphan", listOf(setOf(HasRelationshipChain(TestResourceRef.SERVICE))))
            .withChildren(setOf(TestResourceRef.SERVICE)) { false }
        // Linked needs a chain from an external vm to an external datastore, and becomes the
        // parent of the vm named like it.
        val linked = CustomResourceDefinition("Linked", "linked", "Linked", listOf(setOf(HasRelationshipChain(ExternalKind("Other", "vm"), ExternalKind("Other", "datastore")))))
            .withExternalRelationships(ExternalRelationshipByName(vmByName, ExternalRelationshipType.PARENT_OF_EXTERNAL))
        val adapter = adapter(pack().withInterDataProviderRelationship(TestMetricRef.HOST_NAME, TestMetricRef.SERVICE_HOST, EqualStringValues)
            .withCustomResourceDefinitions(served, either, orphan, linked))
        val inventory = adapter.suiteAPIClient.client
        // Links the foreign vm named "Linked" to datastore ds1, completing Linked's chain.
        inventory.addRelationship(inventory.addResource("Linked", "Other", "vm", emptyList(), emptyMap()), inventory.addResource("ds1", "Other", "datastore", emptyList(), emptyMap()))

        fun kinds() = adapter.lastCollectionResult!!.resources.map { it.resourceKind }.filter { it in setOf("served", "either", "orphan", "linked") }.sorted()
        adapter.cycle()
        // No custom resource exists in the first cycle.
        assertEquals(emptyList<String>(), kinds())
        assertTrue(adapter.cycle().containsAll(listOf("served:Served>host:h1", "served:Served>host:h2", "either:Either>disk:d1")))
        // Orphan is never sent, although its criterion is the same as one of Either's.
        assertEquals(listOf("either", "served"), kinds())
        // Linked arrives one cycle later than the others, as the parent of the external vm.
        assertTrue(adapter.cycle().contains("linked:Linked>vm:Linked"))
        assertEquals(listOf("either", "linked", "served"), kinds())
    }
}

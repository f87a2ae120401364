/*
 * Tests how a ManagementPackDefinition and its data provider definitions compile through
 * createConfiguration into per-provider configurations: resource keys and labels, metric keys,
 * configuration fields, credential sets and deprecated items. Each test builds the shared test
 * pack, adjusts a provider or resource through the fluent with calls, compiles it, and reads the
 * result for the test_hosts provider. The last test checks the errors that createConfiguration and
 * the content builders raise for inconsistent packs.
 */
package com.garterel.vrops.compiler.definition

import com.garterel.exuno.common.ExUnoDataType
import com.garterel.exuno.common.ExUnoUnit
import com.garterel.exuno.definition.MetricDefinition
import com.garterel.vrops.compiler.*
import com.garterel.vrops.compiler.TestMetricRef.*
import com.garterel.vrops.compiler.TestResourceRef.*
import com.garterel.vrops.compiler.TestParameterRef.*
import com.garterel.vrops.compiler.definition.content.ReportDefinition
import com.garterel.vrops.compiler.definition.resources.*
import com.garterel.vrops.compiler.definition.user.*
import com.garterel.vrops.compiler.execution.configuration.collection.VSphereClientOperation
import com.garterel.vrops.compiler.execution.configuration.resources.*
import com.garterel.vrops.compiler.execution.configuration.resources.CustomResourceConfiguration.ExistenceCriteria
import com.garterel.vrops.compiler.execution.configuration.user.DeprecatedCredentialSet
import com.vmware.tvs.vrealize.adapter.core.extensions.resourcelimiter.SortType
import org.junit.jupiter.api.Test
import kotlin.test.*

class ManagementPackDefinitionTest {

    // A plain float metric whose type doubles as its label, for computed and custom metrics that
    // no collector describes.
    private fun metric(type: String) = MetricDefinition(type, type, ExUnoDataType.FLOAT, ExUnoUnit.NONE)

    // Compiles the pack with only the given provider and returns that provider's configuration
    // under the collector type test_hosts; getValue throws if the key is absent.
    private fun hosts(definition: DataProviderDefinition, pack: ManagementPackDefinition = testPack()) =
        pack.withDataProviderDefinitions(definition).createConfiguration().dataProviderConfigurations.getValue("test_hosts")

    // A hosts provider with the given treatment registered for the HOST resource.
    private fun withHost(treatment: (ResourceDefinition) -> Unit) = hostsProvider().withSpecialTreatmentForResource(HOST, treatment)

    @Test
    fun `a pack with two data providers compiles into its configuration`() {
        // PORT moves from the adapter-instance fields to the properties file and also gets the
        // deprecated name old_port; the services provider is added unchanged.
        val configuration = testPack().withDataProviderDefinitions(hostsProvider().withFieldsInPropertiesFile(PORT)
            .withDeprecatedFieldsInPropertyFile(PORT, "old_port"), servicesProvider()).createConfiguration()

        // The destructuring relies on provider configurations coming back in the order they were
        // given, hosts first.
        val (hosts, services) = configuration.dataProviderConfigurations.values.toList()
        val host = hosts.resourceTypeToConfiguration.getValue("host")
        // The key joins test_pack, the collector type test_hosts and the resource type host. The
        // label is Test Pack followed by the resource label Host.
        assertEquals("test_pack_test_hosts_host" to "Test Pack Host", host.resourceKey to host.resourceLabel)
        // Each metric key is its group, a bar, then its type. Metrics without a category fall
        // under Uncategorized, and the order follows the metric refs.
        assertEquals("Uncategorized|host_name,Performance|cpu_usage,Performance|requests,Uncategorized|os",
            host.metricTypeToConfiguration.values.joinToString(",") { it.metricKeyString() })
        // With PORT in the properties file and user and password in the credential set, server is
        // the only adapter-instance field left.
        assertEquals(setOf("server"), hosts.adapterConfiguration.keys)
        // Each field shows its set key, its vropsKey and its password flag; only the sensitive
        // password field is a password.
        assertEquals(listOf("test_credentials:user:false", "test_credentials:password:true"), hosts.credentialSets.flatMap { set ->
            set.configurationFields.map { "${set.key}:${(it as ConfigurationField.Credential).vropsKey}:${it.isPassword}" } })
        assertEquals(setOf("port") to mapOf("port" to "old_port"), hosts.fieldsInPropertiesFile.keys to hosts.deprecatedPropertyMapping)
        // The services provider accepts only its single resource kind key.
        assertEquals(setOf("test_pack_test_services_service"), services.validResourceKindKeys)
    }

    @Test
    fun `resource treatments reach the resource configuration`() {
        // The calculation returning 1 never runs here; the test checks only that this same object
        // reaches the metric configuration.
        val custom = CustomMetricCalculation(metric("per_disk"), { _, _ -> 1 })
        // One treatment exercises renaming, computed and custom metrics, groups, exclusion,
        // optional retrieval, a limiter, kind renaming and collapsing. The provider also drops
        // DISK as a resource, while HOST still collapses DISK's metrics.
        val hosts = hosts(withHost {
            it.withResourceKey("my_host").withResourceLabel("My Host").withComputedMetrics(mapOf(metric("double") to "cpu*2")).withCustomMetrics(custom)
                .whoseMetricsAreOrganizedIntoTheFollowingGroups(mapOf(arrayOf("A", "B") to setOf(CPU))).withoutMetrics(REQUESTS)
                .withUserConfigurableRetrieval(false, ResourceDefinition.RetrievalSelectorLocation.ADVANCED_CONFIGURATION)
                .withResourceLimiter(emptyList()) { _, _, _ -> ResourceDefinition.ResourceLimiterDefinition(1, 2, CPU, SortType.DESCENDING) }
                .allowResourceKindToBeRenamed().collapseMetricsFromResource(DISK, includeEvents = false)
        }.withoutResources(DISK))

        val host = hosts.resourceTypeToConfiguration.getValue("host")
        val metrics = host.metricTypeToConfiguration
        assertEquals("my_host" to "My Host", host.resourceKey to host.resourceLabel)
        // A computed metric keeps its formula as a super metric formula, while the custom metric
        // keeps its calculation object.
        assertEquals("cpu*2" to custom, metrics.getValue("double").superMetricFormula to metrics.getValue("per_disk").customMetricCalculation)
        // The group array A, B replaces CPU's Performance category in the key.
        assertEquals("A|B|cpu_usage", metrics.getValue("cpu_usage").metricKeyString())
        // withoutMetrics keeps the metric in the configuration but marks it as not included in the
        // pack.
        assertFalse(metrics.getValue("requests").includeInManagementPack)
        // The retrieval option key is the resource key plus _enabled, and its default is false.
        assertEquals("my_host_enabled" to false, host.optionalRetrievalOptions.createKey(host) to host.optionalRetrievalOptions.defaultValue)
        assertTrue(host.hasLimit() && host.isResourceRenameAllowed)
        // Collapsing DISK with includeEvents false lists it for metrics but not for events.
        assertEquals(listOf("disk") to emptyList(), host.collapseMetricsFromResources to host.collapseEventsFromResources)
        // DISK is removed and HOST's key is renamed to my_host, so my_host is the only valid kind.
        assertEquals(setOf("my_host"), hosts.validResourceKindKeys)
    }

    @Test
    fun `fields move between adapter instance, properties file and hidden places, deprecated items pass through`() {
        // SERVER becomes hidden, with a value function that appends .local. PORT goes to the
        // properties file and is then hidden, which takes it back out, as the zero count below
        // shows.
        val definition = hostsProvider().withHiddenConfigurationField(SERVER) { _, value, _ -> "$value.local" }
            .withFieldsInPropertiesFile(PORT).withHiddenConfigurationField(PORT)
            .withDeprecatedCredentialSets(DeprecatedCredentialSet("old", "Old", setOf(ConfigurationField.DeprecatedCredential("t", "T", VRealizeConfigurationFieldType.string))))
            .withDeprecatedResources(DeprecatedResourceConfiguration("old_kind", identifiers = emptySet(), groupArrayToDeprecatedMetrics = emptyMap()))
        val hosts = hosts(definition)

        assertEquals(setOf("server", "port") to 0, hosts.hiddenConnectionInfoParameters.keys to hosts.adapterConfiguration.size + hosts.fieldsInPropertiesFile.size)
        // The function receives the entered server h and yields h.local; it ignores its first and
        // third arguments.
        assertEquals("h.local", hosts.hiddenConnectionInfoParameters.getValue("server").functionThatCalculatesValue(1, "h", instanceConfig()))
        // The deprecated resource's label is derived from its key, so old_kind becomes oldKind;
        // the deprecated credential set keeps its key old.
        assertEquals("oldKind" to "old", hosts.deprecatedResources.single().label to hosts.deprecatedCredentialSets.single().key)

        // Moving SERVER to the properties file after it was hidden takes it out of the hidden
        // parameters. Only server remains in the file, because PORT was hidden earlier.
        definition.withFieldsInPropertiesFile(SERVER)
        assertEquals(listOf("server"), definition.fieldsInPropertiesFile.keys.map { it.name })
        assertFalse(SERVER in definition.hiddenConnectionInfoParameters)
        // A deprecated properties-file name requires the field to be in the properties file first,
        // and a field may take only one deprecated name. Both violations throw
        // IllegalStateException.
        assertFailsWith<IllegalStateException> { hostsProvider().withDeprecatedFieldsInPropertyFile(PORT, "a") }
        assertFailsWith<IllegalStateException> { hostsProvider().withFieldsInPropertiesFile(PORT).withDeprecatedFieldsInPropertyFile(PORT, "a").withDeprecatedFieldsInPropertyFile(PORT, "b") }
    }

    @Test
    fun `vSphere operations add optional vSphere fields to the credential sets`() {
        val operation = VSphereClientOperation("vms", VSphereClientOperation.Cadence.EveryNCollections(1), { null })
        // A vSphere client operation on the pack appends three optional vSphere fields after user
        // and password, and those two stay required.
        assertEquals("user:true,password:true,vsphere_client_host:false,vsphere_client_user:false,vsphere_client_password:false",
            hosts(hostsProvider(), testPack().withVsphereClientOperations(operation)).credentialSets.single().configurationFields
                .joinToString(",") { "${it.vropsKey}:${(it as ConfigurationField.Credential).required}" })
    }

    @Test
    fun `createConfiguration rejects inconsistent packs`() {
        // Compiles the pack and returns the IllegalStateException message, failing the test if
        // nothing is thrown.
        fun rejects(pack: ManagementPackDefinition) = assertFailsWith<IllegalStateException> { pack.createConfiguration() }.message!!
        assertEquals("No DataProviderDefinition instances were provided", rejects(testPack()))
        // Giving the same provider type twice is reported with that collector type.
        assertTrue(rejects(testPack().withDataProviderDefinitions(hostsProvider(), hostsProvider())).endsWith("provider types: test_hosts"))
        fun custom(kind: String) = testPack().withDataProviderDefinitions(hostsProvider())
            .withCustomResourceDefinitions(CustomResourceDefinition("Group", kind, "Group", listOf(setOf(ExistenceCriteria.AlwaysReturn()))))
        // A custom resource whose kind equals a provider resource key, here the disk's, is
        // rejected as clashing with the provider resources.
        assertTrue(rejects(custom("test_pack_test_hosts_disk")).endsWith("provider resources: test_pack_test_hosts_disk"))
        // A tag resource with the same kind, tag, as the custom resource is rejected as clashing
        // with the tag resources.
        assertTrue(rejects(custom("tag").withTagResources(TagResourceDefinition("All", "tag", "Tag").withChildren(setOf(HOST)) { true }))
            .endsWith("tag resources: tag"))

        // A second report labelled R, or a second metric file named f, throws
        // IllegalArgumentException as soon as it is added, with no createConfiguration call
        // involved.
        val pack = testPack().withReport(ReportDefinition("R").withMetrics(CPU)).withResKndMetricFile("f", CPU)
        assertFailsWith<IllegalArgumentException> { pack.withReport(ReportDefinition("R").withMetrics(OS)) }
        assertFailsWith<IllegalArgumentException> { pack.withResKndMetricFile("f", OS) }
    }
}

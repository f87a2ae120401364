package com.garterel.vrops.compiler.definition

import com.garterel.exuno.common.ExUnoDataType
import com.garterel.exuno.common.ExUnoUnit
import com.garterel.exuno.definition.MetricDefinition
import com.garterel.vrops.compiler.*
import com.garterel.vrops.compiler.definition.content.ReportDefinition
import com.garterel.vrops.compiler.definition.resources.*
import com.garterel.vrops.compiler.definition.user.ConfigurationField
import com.garterel.vrops.compiler.definition.user.VRealizeConfigurationFieldType
import com.garterel.vrops.compiler.execution.configuration.collection.VSphereClientOperation
import com.garterel.vrops.compiler.execution.configuration.resources.CustomResourceConfiguration.ExistenceCriteria
import com.garterel.vrops.compiler.execution.configuration.resources.DeprecatedResourceConfiguration
import com.garterel.vrops.compiler.execution.configuration.user.DeprecatedCredentialSet
import com.garterel.vrops.compiler.generation.DescribeEnums.Symptoms.Severity
import com.vmware.tvs.vrealize.adapter.core.extensions.resourcelimiter.SortType
import org.junit.jupiter.api.Test
import kotlin.test.*

class ManagementPackDefinitionTest {

    private fun metric(type: String) = MetricDefinition(type, type, ExUnoDataType.FLOAT, ExUnoUnit.NONE)

    private fun hosts(definition: DataProviderDefinition, pack: ManagementPackDefinition = testPack()) =
        pack.withDataProviderDefinitions(definition).createConfiguration().dataProviderConfigurations.getValue("test_hosts")

    @Test
    fun `a pack with two data providers compiles into its configuration`() {
        val configuration = testPack().withDataProviderDefinitions(hostsProvider().withFieldsInPropertiesFile(TestParameterRef.PORT)
            .withDeprecatedFieldsInPropertyFile(TestParameterRef.PORT, "old_port"), servicesProvider()).createConfiguration()

        assertEquals(setOf("test_hosts", "test_services"), configuration.dataProviderConfigurations.keys)
        val hosts = configuration.dataProviderConfigurations.getValue("test_hosts")
        val host = hosts.resourceTypeToConfiguration.getValue("host")
        assertEquals("test_pack_test_hosts_host" to "Test Pack Host", host.resourceKey to host.resourceLabel)
        assertEquals(listOf("Uncategorized|host_name", "Performance|cpu_usage", "Performance|requests", "Uncategorized|os"),
            host.metricTypeToConfiguration.values.map { it.metricKeyString() })
        assertEquals(setOf("server"), hosts.adapterConfiguration.keys)
        val credentials = hosts.credentialSets.single()
        assertEquals("test_credentials", credentials.key)
        assertEquals(listOf("user" to false, "password" to true), credentials.configurationFields.map { (it as ConfigurationField.Credential).vropsKey to it.isPassword })
        assertEquals(setOf("port") to mapOf("port" to "old_port"), hosts.fieldsInPropertiesFile.keys to hosts.deprecatedPropertyMapping)
        assertEquals("symptom-test_pack_test_hosts_adapter_instance-timeout", hosts.errorDefinitions.getValue(TestErrorRef.TIMEOUT).symptom.id)
        assertEquals(setOf("test_pack_test_hosts_host", "test_pack_test_hosts_disk"), hosts.validResourceKindKeys)
        assertEquals("test_pack_test_services_service",
            configuration.dataProviderConfigurations.getValue("test_services").resourceTypeToConfiguration.getValue("service").resourceKey)
    }

    @Test
    fun `resource treatments reach the resource configuration`() {
        val custom = CustomMetricCalculation(metric("per_disk"), { _, _ -> 1 })
        val hosts = hosts(hostsProvider().withoutResources(TestResourceRef.DISK).withSpecialTreatmentForResource(TestResourceRef.HOST) {
            it.withResourceKey("my_host").withResourceLabel("My Host").withComputedMetrics(mapOf(metric("double") to "cpu*2")).withCustomMetrics(custom)
                .whoseMetricsAreOrganizedIntoTheFollowingGroups(mapOf(arrayOf("A", "B") to setOf(TestMetricRef.CPU))).withoutMetrics(TestMetricRef.REQUESTS)
                .withUserConfigurableRetrieval(false, ResourceDefinition.RetrievalSelectorLocation.ADVANCED_CONFIGURATION)
                .withResourceLimiter(emptyList()) { _, _, _ -> ResourceDefinition.ResourceLimiterDefinition(1, 2, TestMetricRef.CPU, SortType.DESCENDING) }
                .allowResourceKindToBeRenamed().collapseMetricsFromResource(TestResourceRef.DISK, includeEvents = false)
        })

        val host = hosts.resourceTypeToConfiguration.getValue("host")
        assertEquals("my_host" to "My Host", host.resourceKey to host.resourceLabel)
        assertEquals("cpu*2", host.metricTypeToConfiguration.getValue("double").superMetricFormula)
        assertEquals(custom, host.metricTypeToConfiguration.getValue("per_disk").customMetricCalculation)
        assertEquals("A|B|cpu_usage", host.metricTypeToConfiguration.getValue("cpu_usage").metricKeyString())
        assertFalse(host.metricTypeToConfiguration.getValue("requests").includeInManagementPack)
        assertEquals("my_host_enabled" to false, host.optionalRetrievalOptions.createKey(host) to host.optionalRetrievalOptions.defaultValue)
        assertTrue(host.hasLimit() && host.isResourceRenameAllowed)
        assertEquals(listOf("disk") to emptyList(), host.collapseMetricsFromResources to host.collapseEventsFromResources)
        assertEquals(setOf("my_host"), hosts.validResourceKindKeys)
    }

    @Test
    fun `fields move between adapter instance, properties file and hidden places, deprecated items pass through`() {
        val definition = hostsProvider().withHiddenConfigurationField(TestParameterRef.SERVER) { _, value, _ -> "$value.local" }
            .withFieldsInPropertiesFile(TestParameterRef.PORT).withHiddenConfigurationField(TestParameterRef.PORT)
            .withDeprecatedCredentialSets(DeprecatedCredentialSet("old", "Old", setOf(ConfigurationField.DeprecatedCredential("t", "T", VRealizeConfigurationFieldType.string))))
            .withDeprecatedResources(DeprecatedResourceConfiguration("old_kind", identifiers = emptySet(), groupArrayToDeprecatedMetrics = emptyMap()))
        val hosts = hosts(definition)

        assertTrue(hosts.adapterConfiguration.isEmpty() && hosts.fieldsInPropertiesFile.isEmpty())
        assertEquals(setOf("server", "port"), hosts.hiddenConnectionInfoParameters.keys)
        assertEquals("h.local", hosts.hiddenConnectionInfoParameters.getValue("server").functionThatCalculatesValue(1, "h", instanceConfig()))
        assertEquals("oldKind", hosts.deprecatedResources.single().label)
        assertTrue(hosts.deprecatedCredentialSets.single().configurationFields.single().deprecated)

        definition.withFieldsInPropertiesFile(TestParameterRef.SERVER)
        assertEquals(listOf("server"), definition.fieldsInPropertiesFile.keys.map { it.name })
        assertFalse(TestParameterRef.SERVER in definition.hiddenConnectionInfoParameters)
        assertFailsWith<IllegalStateException> { hostsProvider().withDeprecatedFieldsInPropertyFile(TestParameterRef.PORT, "a") }
        assertFailsWith<IllegalStateException> { hostsProvider().withFieldsInPropertiesFile(TestParameterRef.PORT)
            .withDeprecatedFieldsInPropertyFile(TestParameterRef.PORT, "a").withDeprecatedFieldsInPropertyFile(TestParameterRef.PORT, "b") }
    }

    @Test
    fun `vSphere operations add optional vSphere fields to credential sets and treated errors keep their treatments`() {
        val operation = VSphereClientOperation("vms", VSphereClientOperation.Cadence.EveryNCollections(1), { null })
        val fields = hosts(hostsProvider(), testPack().withVsphereClientOperations(operation)).credentialSets.single().configurationFields.map { it as ConfigurationField.Credential }
        assertEquals(listOf("user", "password", "vsphere_client_host", "vsphere_client_user", "vsphere_client_password"), fields.map { it.vropsKey })
        assertEquals(listOf(true, true, false, false, false), fields.map { it.required })
        assertTrue(fields.last().isPassword)

        val symptom = hosts(hostsProvider().withSpecialTreatmentForError(TestErrorRef.TIMEOUT) { it.setSeverity(Severity.Critical); it.setWaitCycle(4) })
            .errorDefinitions.getValue(TestErrorRef.TIMEOUT).symptom
        assertEquals(Severity.Critical to 4, symptom.severity to symptom.waitCycle)
        assertTrue(hosts(hostsProvider().withSpecialTreatmentForError(TestErrorRef.TIMEOUT) { it.exclude() }).errorDefinitions.isEmpty())
    }

    @Test
    fun `createConfiguration rejects inconsistent packs`() {
        assertEquals("No DataProviderDefinition instances were provided", assertFailsWith<IllegalStateException> { testPack().createConfiguration() }.message)
        fun rejects(pack: ManagementPackDefinition) = assertFailsWith<IllegalStateException> { pack.createConfiguration() }.message!!
        assertTrue(rejects(testPack().withDataProviderDefinitions(hostsProvider(), hostsProvider())).endsWith("provider types: test_hosts"))

        fun custom(kind: String) = testPack().withDataProviderDefinitions(hostsProvider())
            .withCustomResourceDefinitions(CustomResourceDefinition("Group", kind, "Group", listOf(setOf(ExistenceCriteria.AlwaysReturn()))))
        assertTrue(rejects(custom("test_pack_test_hosts_disk")).endsWith("data provider resources: test_pack_test_hosts_disk"))
        assertTrue(rejects(custom("tag_kind").withTagResources(TagResourceDefinition("All", "tag_kind", "Tag").withChildren(setOf(TestResourceRef.HOST)) { true }))
            .endsWith("tag resources: tag_kind"))

        val pack = testPack().withReport(ReportDefinition("R").withMetrics(TestMetricRef.CPU)).withResKndMetricFile("f", TestMetricRef.CPU)
        assertFailsWith<IllegalArgumentException> { pack.withReport(ReportDefinition("R").withMetrics(TestMetricRef.OS)) }
        assertFailsWith<IllegalArgumentException> { pack.withResKndMetricFile("f", TestMetricRef.OS) }
        assertFailsWith<IllegalArgumentException> { pack.withAdapterDescribeVersion(0) }
    }

    @Test
    fun `resource definitions reject clashing metrics and groups`() {
        fun rejects(treatment: (ResourceDefinition) -> Unit) =
            assertFailsWith<IllegalArgumentException> { hosts(hostsProvider().withSpecialTreatmentForResource(TestResourceRef.HOST, treatment)) }.message!!
        assertTrue(rejects { it.withComputedMetrics(mapOf(metric("cpu_usage") to "1")) }.startsWith("A metric with type [cpu_usage] was already present"))
        assertTrue(rejects { it.withCustomMetrics(CustomMetricCalculation(metric("os"), { _, _ -> 1 })) }.startsWith("A metric with type [os]"))
        assertTrue(rejects { it.whoseMetricsAreOrganizedIntoTheFollowingGroups(mapOf(arrayOf("A") to setOf(TestMetricRef.CPU), arrayOf("B") to setOf(TestMetricRef.CPU))) }
            .endsWith("multiple groups: [cpu_usage]"))
    }
}

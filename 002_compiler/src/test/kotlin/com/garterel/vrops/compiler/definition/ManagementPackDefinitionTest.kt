package com.garterel.vrops.compiler.definition

import com.garterel.exuno.common.ExUnoDataType
import com.garterel.exuno.common.ExUnoUnit
import com.garterel.exuno.definition.MetricDefinition
import com.garterel.vrops.compiler.TestMetricRef
import com.garterel.vrops.compiler.TestParameterRef
import com.garterel.vrops.compiler.TestResourceRef
import com.garterel.vrops.compiler.TestErrorRef
import com.garterel.vrops.compiler.definition.content.ReportDefinition
import com.garterel.vrops.compiler.definition.resources.CustomMetricCalculation
import com.garterel.vrops.compiler.definition.resources.CustomResourceDefinition
import com.garterel.vrops.compiler.definition.resources.ResourceDefinition
import com.garterel.vrops.compiler.definition.resources.TagResourceDefinition
import com.garterel.vrops.compiler.definition.user.ConfigurationField
import com.garterel.vrops.compiler.definition.user.VRealizeConfigurationFieldType
import com.garterel.vrops.compiler.execution.configuration.collection.VSphereClientOperation
import com.garterel.vrops.compiler.execution.configuration.resources.CustomResourceConfiguration.ExistenceCriteria
import com.garterel.vrops.compiler.execution.configuration.resources.DeprecatedResourceConfiguration
import com.garterel.vrops.compiler.execution.configuration.user.DeprecatedCredentialSet
import com.garterel.vrops.compiler.generation.DescribeEnums.Symptoms.Severity
import com.garterel.vrops.compiler.hostsProvider
import com.garterel.vrops.compiler.servicesProvider
import com.garterel.vrops.compiler.testPack
import com.vmware.tvs.vrealize.adapter.core.extensions.resourcelimiter.SortType
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ManagementPackDefinitionTest {

    private fun metric(type: String, dataType: ExUnoDataType = ExUnoDataType.FLOAT) = MetricDefinition(type, type.uppercase(), dataType, ExUnoUnit.NONE)

    @Test
    fun `a pack with two data providers compiles into its configuration`() {
        val configuration = testPack().withDataProviderDefinitions(
            hostsProvider().withFieldsInPropertiesFile(TestParameterRef.PORT)
                .withDeprecatedFieldsInPropertyFile(TestParameterRef.PORT, "old_port"),
            servicesProvider()).createConfiguration()

        assertEquals("TestAdapter", configuration.adapterKindString)
        assertEquals(setOf("test_hosts", "test_services"), configuration.dataProviderConfigurations.keys)
        val hosts = configuration.dataProviderConfigurations.getValue("test_hosts")
        val host = hosts.resourceTypeToConfiguration.getValue("host")
        assertEquals("test_pack_test_hosts_host", host.resourceKey)
        assertEquals("Test Pack Host", host.resourceLabel)
        assertEquals(listOf("Uncategorized|host_name", "Performance|cpu_usage", "Performance|requests", "Uncategorized|os"),
            host.metricTypeToConfiguration.values.map { it.metricKeyString() })
        assertEquals(setOf("server"), hosts.adapterConfiguration.keys)
        val credentials = hosts.credentialSets.single()
        assertEquals("test_credentials", credentials.key)
        assertEquals(listOf("user" to false, "password" to true),
            credentials.configurationFields.map { (it as ConfigurationField.Credential).vropsKey to it.isPassword })
        assertEquals(setOf("port"), hosts.fieldsInPropertiesFile.keys)
        assertEquals(mapOf("port" to "old_port"), hosts.deprecatedPropertyMapping)
        val timeout = hosts.errorDefinitions.getValue(TestErrorRef.TIMEOUT).symptom
        assertEquals("symptom-test_pack_test_hosts_adapter_instance-timeout", timeout.id)
        assertEquals(Severity.Warning, timeout.severity)
        assertEquals(setOf("test_pack_test_hosts_host", "test_pack_test_hosts_disk"), hosts.validResourceKindKeys)
        assertEquals("test_pack_test_services_service",
            configuration.dataProviderConfigurations.getValue("test_services").resourceTypeToConfiguration.getValue("service").resourceKey)
    }

    @Test
    fun `resource treatments reach the resource configuration`() {
        val custom = CustomMetricCalculation(metric("per_disk"), { _, _ -> 1 })
        val hosts = testPack().withDataProviderDefinitions(hostsProvider()
            .withSpecialTreatmentForResource(TestResourceRef.HOST) {
                it.withResourceKey("my_host").withResourceLabel("My Host")
                    .withComputedMetrics(mapOf(metric("double") to "cpu*2"))
                    .withCustomMetrics(custom)
                    .whoseMetricsAreOrganizedIntoTheFollowingGroups(mapOf(arrayOf("A", "B") to setOf(TestMetricRef.CPU)))
                    .withoutMetrics(TestMetricRef.REQUESTS)
                    .withUserConfigurableRetrieval(false, ResourceDefinition.RetrievalSelectorLocation.ADVANCED_CONFIGURATION)
                    .withResourceLimiter(emptyList()) { _, _, _ -> ResourceDefinition.ResourceLimiterDefinition(1, 2, TestMetricRef.CPU, SortType.DESCENDING) }
                    .allowResourceKindToBeRenamed()
                    .collapseMetricsFromResource(TestResourceRef.DISK, includeEvents = false)
            }
            .withoutResources(TestResourceRef.DISK)).createConfiguration().dataProviderConfigurations.getValue("test_hosts")

        val host = hosts.resourceTypeToConfiguration.getValue("host")
        assertEquals("my_host" to "My Host", host.resourceKey to host.resourceLabel)
        assertEquals("cpu*2", host.metricTypeToConfiguration.getValue("double").superMetricFormula)
        assertEquals(custom, host.metricTypeToConfiguration.getValue("per_disk").customMetricCalculation)
        assertEquals("A|B|cpu_usage", host.metricTypeToConfiguration.getValue("cpu_usage").metricKeyString())
        assertFalse(host.metricTypeToConfiguration.getValue("requests").includeInManagementPack)
        assertEquals("my_host_enabled", host.optionalRetrievalOptions.createKey(host))
        assertFalse(host.optionalRetrievalOptions.defaultValue)
        assertTrue(host.hasLimit() && host.isResourceRenameAllowed)
        assertEquals(listOf("disk") to emptyList(), host.collapseMetricsFromResources to host.collapseEventsFromResources)
        assertFalse(hosts.resourceTypeToConfiguration.getValue("disk").includeInManagementPack)
        assertEquals(setOf("my_host"), hosts.validResourceKindKeys)
    }

    @Test
    fun `configuration fields move between adapter instance, properties file, hidden and credential places`() {
        val definition = hostsProvider()
            .withHiddenConfigurationField(TestParameterRef.SERVER) { _, value, _ -> "$value.local" }
            .withFieldsInPropertiesFile(TestParameterRef.PORT)
            .withHiddenConfigurationField(TestParameterRef.PORT)
            .withDeprecatedCredentialSets(DeprecatedCredentialSet("old", "Old",
                setOf(ConfigurationField.DeprecatedCredential("token", "Token", VRealizeConfigurationFieldType.string))))
            .withDeprecatedResources(DeprecatedResourceConfiguration("old_kind", identifiers = emptySet(), groupArrayToDeprecatedMetrics = emptyMap()))
        val hosts = testPack().withDataProviderDefinitions(definition).createConfiguration().dataProviderConfigurations.getValue("test_hosts")

        assertTrue(hosts.adapterConfiguration.isEmpty() && hosts.fieldsInPropertiesFile.isEmpty())
        assertEquals(setOf("server", "port"), hosts.hiddenConnectionInfoParameters.keys)
        assertEquals("h.local", hosts.hiddenConnectionInfoParameters.getValue("server").functionThatCalculatesValue(1, "h", com.garterel.vrops.compiler.instanceConfig()))
        assertEquals("oldKind", hosts.deprecatedResources.single().label)
        assertTrue(hosts.deprecatedCredentialSets.single().configurationFields.single().deprecated)

        // Moving a hidden field into the properties file undoes the hiding.
        definition.withFieldsInPropertiesFile(TestParameterRef.SERVER)
        assertEquals(listOf("server"), definition.fieldsInPropertiesFile.keys.map { it.name })
        assertFalse(definition.hiddenConnectionInfoParameters.containsKey(TestParameterRef.SERVER))
        assertFailsWith<IllegalStateException> { hostsProvider().withDeprecatedFieldsInPropertyFile(TestParameterRef.PORT, "old") }
        assertFailsWith<IllegalStateException> {
            hostsProvider().withFieldsInPropertiesFile(TestParameterRef.PORT)
                .withDeprecatedFieldsInPropertyFile(TestParameterRef.PORT, "a").withDeprecatedFieldsInPropertyFile(TestParameterRef.PORT, "b")
        }
    }

    @Test
    fun `vSphere operations add optional vSphere fields to every credential set`() {
        val configuration = testPack().withDataProviderDefinitions(hostsProvider())
            .withVsphereClientOperations(VSphereClientOperation("vms", VSphereClientOperation.Cadence.EveryNCollections(1), { null }))
            .createConfiguration()

        val fields = configuration.dataProviderConfigurations.getValue("test_hosts").credentialSets.single().configurationFields
            .map { it as ConfigurationField.Credential }
        assertEquals(listOf("user", "password", "vsphere_client_host", "vsphere_client_user", "vsphere_client_password"), fields.map { it.vropsKey })
        assertEquals(listOf(true, true, false, false, false), fields.map { it.required })
        assertTrue(fields.last().isPassword)
        assertEquals(setOf("vms"), configuration.vSphereClientConfiguration.identifierToOperation.keys)
    }

    @Test
    fun `errors keep their treatments and excluded errors drop out`() {
        fun timeout(treatment: (com.garterel.vrops.compiler.definition.error.ErrorDefinition) -> Unit) =
            testPack().withDataProviderDefinitions(hostsProvider().withSpecialTreatmentForError(TestErrorRef.TIMEOUT, treatment))
                .createConfiguration().dataProviderConfigurations.getValue("test_hosts").errorDefinitions[TestErrorRef.TIMEOUT]

        val symptom = timeout { it.setSeverity(Severity.Critical); it.setWaitCycle(4) }!!.symptom
        assertEquals(Severity.Critical to 4, symptom.severity to symptom.waitCycle)
        assertTrue(symptom.createAlertDefinitionForSymptom)
        assertNull(timeout { it.exclude() })
    }

    @Test
    fun `createConfiguration rejects inconsistent packs`() {
        val noProvider = assertFailsWith<IllegalStateException> { testPack().createConfiguration() }
        assertEquals("No DataProviderDefinition instances were provided", noProvider.message)
        val twice = assertFailsWith<IllegalStateException> {
            testPack().withDataProviderDefinitions(hostsProvider(), hostsProvider()).createConfiguration()
        }
        assertTrue(twice.message!!.contains("test_hosts"))

        fun customKind(kind: String) = CustomResourceDefinition("Group", kind, "Group", listOf(setOf(ExistenceCriteria.AlwaysReturn())))
        val shadowsProvider = assertFailsWith<IllegalStateException> {
            testPack().withDataProviderDefinitions(hostsProvider()).withCustomResourceDefinitions(customKind("test_pack_test_hosts_disk")).createConfiguration()
        }
        assertTrue(shadowsProvider.message!!.contains("data provider resources: test_pack_test_hosts_disk"))
        val shadowsTag = assertFailsWith<IllegalStateException> {
            testPack().withDataProviderDefinitions(hostsProvider())
                .withTagResources(TagResourceDefinition("All", "tag_kind", "Tag").withChildren(setOf(TestResourceRef.HOST)) { true })
                .withCustomResourceDefinitions(customKind("tag_kind")).createConfiguration()
        }
        assertTrue(shadowsTag.message!!.contains("tag resources: tag_kind"))

        val pack = testPack().withReport(ReportDefinition("R").withMetrics(TestMetricRef.CPU)).withResKndMetricFile("f", TestMetricRef.CPU)
        assertFailsWith<IllegalArgumentException> { pack.withReport(ReportDefinition("R").withMetrics(TestMetricRef.OS)) }
        assertFailsWith<IllegalArgumentException> { pack.withResKndMetricFile("f", TestMetricRef.OS) }
        assertFailsWith<IllegalArgumentException> { pack.withAdapterDescribeVersion(0) }
    }

    @Test
    fun `resource definitions reject clashing metrics and groups`() {
        fun build(treatment: (ResourceDefinition) -> Unit) =
            testPack().withDataProviderDefinitions(hostsProvider().withSpecialTreatmentForResource(TestResourceRef.HOST, treatment)).createConfiguration()

        assertFailsWith<IllegalArgumentException> { build { it.withComputedMetrics(mapOf(metric("cpu_usage") to "1")) } }
        assertFailsWith<IllegalArgumentException> { build { it.withCustomMetrics(CustomMetricCalculation(metric("os", ExUnoDataType.STRING), { _, _ -> "x" })) } }
        val groups = assertFailsWith<IllegalArgumentException> {
            build { it.whoseMetricsAreOrganizedIntoTheFollowingGroups(mapOf(arrayOf("A") to setOf(TestMetricRef.CPU), arrayOf("B") to setOf(TestMetricRef.CPU))) }
        }
        assertTrue(groups.message!!.endsWith("[cpu_usage]"))
    }
}

/*
 * Defines the sample management pack once and builds two adapter classes from it, one unlicensed
 * and one licensed per server. samplePackDefinition chains builder calls on a
 * ManagementPackDefinition: the collector's provider and credential set, a vm_count metric on
 * servers, the vSphere operation feeding it, a static certificate importer, a tag and a custom
 * resource averaging CPU. vm_count counts the virtual_machines entries whose runtime.host property
 * equals the server's name, and is null when that result is absent. Each adapter class calls
 * createConfiguration on a new definition when it is constructed.
 */
package com.garterel.vrops.example

import com.garterel.exuno.common.ExUnoDataType
import com.garterel.exuno.common.ExUnoUnit
import com.garterel.exuno.definition.MetricDefinition
import com.garterel.vrops.compiler.definition.DataProviderDefinition
import com.garterel.vrops.compiler.definition.ManagementPackDefinition
import com.garterel.vrops.compiler.definition.resources.CustomMetricCalculation
import com.garterel.vrops.compiler.definition.resources.CustomResourceDefinition
import com.garterel.vrops.compiler.definition.resources.TagResourceDefinition
import com.garterel.vrops.compiler.execution.ManagementPackExecutor
import com.garterel.vrops.compiler.execution.UnlicensedManagementPackExecutor
import com.garterel.vrops.compiler.execution.configuration.collection.VSphereClientOperation
import com.garterel.vrops.compiler.execution.configuration.resources.CustomResourceConfiguration
import com.garterel.vrops.compiler.execution.configuration.user.CertificateImporter
import com.garterel.vrops.compiler.execution.configuration.user.CredentialSetViaReference
import com.garterel.vrops.compiler.execution.configuration.user.LicensingConfiguration
import com.garterel.vrops.compiler.execution.configuration.user.ResourceBasedLicensing
import com.garterel.vrops.compiler.execution.configuration.user.Suite
import com.vmware.tvs.vrealize.adapter.core.licensing.ModuleType

/**
 * The sample pack: servers and disks read by [SampleDataCollector], every server under an "All
 * Servers" tag, and a "Server Fleet" custom resource with the servers' average CPU usage. A vSphere
 * operation lists the virtual machines, counted per server in its "vm_count" metric, and the
 * certificate shipped in conf/certs is offered to the platform's truststore.
 */
fun samplePackDefinition(): ManagementPackDefinition =
    ManagementPackDefinition(
        solutionKey = "SamplePack",
        productCodeNameWithSpaces = "Sample Servers",
        productOwner = "Sample",
        targetProduct = "Servers",
        adapterKindString = "SampleServersAdapter",
        adapterInstanceType = "SampleServersAdapter_instance",
        adapterFolderName = "SampleServers")
        .withDataProviderDefinitions(
            DataProviderDefinition(SampleDataCollector(), SampleCollectorRef)
                .withCredentialSets(CredentialSetViaReference("sample_credentials", "Sample Credentials", setOf(SampleParameterRef.USER)))
                .withSpecialTreatmentForResource(SampleResourceRef.SERVER) { server ->
                    server.withCustomMetrics(CustomMetricCalculation(MetricDefinition("vm_count", "Virtual Machines", ExUnoDataType.INTEGER, ExUnoUnit.NONE),
                        { _, objects -> objects.vSphereClientResults["virtual_machines"]?.count { it.properties["runtime.host"] == objects.thisResource.name } }))
                })
        .withVsphereClientOperations(VSphereClientOperation("virtual_machines", VSphereClientOperation.Cadence.EveryNCollections(1),
            { client -> client.retrieveObjectContents("VirtualMachine", "runtime.host") }))
        .withCertificateImporters(CertificateImporter.Static("sample-server", "certs/sample-server.pem"))
        .withTagResources(
            TagResourceDefinition("All Servers", "sample_server_tag", "Server Tag")
                .withChildren(setOf(SampleResourceRef.SERVER)) { true })
        .withCustomResourceDefinitions(
            CustomResourceDefinition("Server Fleet", "sample_server_fleet", "Server Fleet",
                listOf(setOf(CustomResourceConfiguration.ExistenceCriteria.AlwaysReturn())))
                .withChildren(setOf(SampleResourceRef.SERVER)) { true }
                .withAggregateMetrics(CustomResourceDefinition.AggregateMetricDefinition("average_cpu", "Average CPU Usage",
                    listOf("Performance"), ExUnoDataType.FLOAT, ExUnoUnit.NONE,
                    CustomResourceConfiguration.AggregateMetricConfiguration.Operation.Average, setOf(SampleMetricRef.CPU))))

/**
 * The adapter class vROps loads for the sample pack.
 */
class SampleServersAdapter(instanceName: String? = null, instanceId: Int? = null) : UnlicensedManagementPackExecutor(instanceName, instanceId) {
    // The id virtual_machines in the operation must match the key the vm_count calculation reads,
    // or the metric comes out null.
    override val managementPackConfiguration = samplePackDefinition().createConfiguration()
}

/**
 * The licensed variant of the sample pack's adapter: the sample pack, licensed per server.
 */
class LicensedSampleServersAdapter(instanceName: String? = null, instanceId: Int? = null) : ManagementPackExecutor(instanceName, instanceId) {
    /**
     * withLicensing is applied before createConfiguration, so the licensing is part of the
     * configuration: counted on SERVER resources, with module type APPLICATION and the ADVANCED
     * suite. Everything else comes from the same definition as the unlicensed adapter.
     */
    override val managementPackConfiguration = samplePackDefinition()
        .withLicensing(LicensingConfiguration("sample-servers", ModuleType.APPLICATION, ResourceBasedLicensing(SampleResourceRef.SERVER), Suite.ADVANCED))
        .createConfiguration()
}

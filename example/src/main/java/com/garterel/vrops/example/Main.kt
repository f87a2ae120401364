package com.garterel.vrops.example

import com.garterel.vrops.compiler.generation.IManagementPackGenerationTask
import com.integrien.alive.common.adapter3.AdapterConfig
import com.integrien.alive.common.adapter3.CheckCertificateParam
import com.integrien.alive.common.adapter3.DiscoveryParam
import com.integrien.alive.common.adapter3.TestParam
import com.integrien.alive.common.adapter3.config.ResourceConfig
import com.integrien.alive.common.adapter3.config.ResourceCredentialConfig
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig
import com.vmware.tvs.vrealize.adapter.core.UnlicensedAdapter
import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import kotlin.system.exitProcess

/**
 * The host's part, as vROps would do it: installs the pack's conf folder in a temporary adapter home,
 * builds the adapter instance from the arguments (the data file, then the user name), and runs the
 * sample adapter through configure, test connection, discovery and a number of collection cycles
 * (three by default, optionally apart, so the data file can be changed in between), printing what
 * comes back. Then it runs the licensed adapter's discovery and one cycle, both of which its licence
 * check refuses.
 *
 * The pack's conf files (the certificate in conf/certs) are installed from the resources, the
 * platform's truststore is an empty one in a temporary folder, and the vSphere fields of the adapter
 * instance are filled when the vCenter stand-in is given an inventory (the `vsphere.inventory`
 * setting, e.g. example/vcenter.properties, whose login is administrator/secret).
 */
fun main(args: Array<String>) {
    if (args.isEmpty()) {
        System.err.println("Arguments: <data file> [<user name>] [<collection cycles>] [<seconds between cycles>]")
        exitProcess(2)
    }
    // A cycle count or pause that is not a whole number throws here, before the adapter home is
    // made. A count of 0 or less runs no collection cycle.
    val cycles = args.getOrNull(2)?.toInt() ?: 3
    val pauseSeconds = args.getOrNull(3)?.toLong() ?: 0
    val adapterHome = Files.createTempDirectory("adapter-home").toFile()
    // This property, and the files and properties set below, are all in place before any adapter
    // is built and configured.
    System.setProperty("adapter.home", adapterHome.path + File.separator)
    File(adapterHome, "SampleServers/conf/certs").mkdirs()
    // The leading slash reads from the classpath root. If the resource is missing, the !! fails at
    // startup with a NullPointerException. object {} gives this top-level function a class to load
    // the resource through.
    File(adapterHome, "SampleServers/conf/certs/sample-server.pem")
        .writeBytes(object {}.javaClass.getResourceAsStream("/conf/certs/sample-server.pem")!!.readBytes())
    val platformSsl = File(adapterHome, "platform/user/conf/ssl").apply { mkdirs() }
    System.setProperty("VCOPS_DATA_VCOPS", File(adapterHome, "platform").path)
    // This password must match the one the truststore below is stored with.
    File(platformSsl, "storePass.properties").writeText("truststore.password=changeit\n")
    // Loading with null creates an empty PKCS12 store with no entries.
    File(platformSsl, "tcserver.truststore").outputStream().use { out ->
        KeyStore.getInstance("PKCS12").apply { load(null, null) }.store(out, "changeit".toCharArray())
    }
    // Only whether the property is set counts. When it is not set, the three vsphere_client fields
    // below are empty.
    val vSphere = System.getProperty("vsphere.inventory") != null
    // Sample and Servers are the pack's productOwner and targetProduct.
    File(adapterHome, "SampleServers/conf/" + IManagementPackGenerationTask.propertiesFileName("Sample", "Servers"))
        .writeText("relationship_sync_interval=1\n")

    // The kind names and the identifier and credential keys must equal those in
    // samplePackDefinition and SampleParameterRef. The data file is stored as an absolute path,
    // and the user name defaults to admin.
    val instance = ResourceConfig("Sample Instance", "SampleServersAdapter_instance", "SampleServersAdapter", 1,
        listOf(ResourceIdentifierConfig("data_file", File(args[0]).absolutePath, true)),
        ResourceCredentialConfig("sample_credentials", mapOf("user" to args.getOrElse(1) { "admin" },
            "vsphere_client_host" to if (vSphere) "localhost" else "",
            "vsphere_client_user" to if (vSphere) "administrator" else "",
            "vsphere_client_password" to if (vSphere) "secret" else "")))

    val adapter = SampleServersAdapter("sample", 1)
    adapter.onConfigure(instance)

    println("== Test connection")
    // A failed test is only printed. The run still goes on to discovery and collection.
    try {
        adapter.onTest(TestParam(AdapterConfig(instance)))
        println("passed")
    } catch (e: Exception) {
        println("failed: ${e.message}")
    }

    println("== Certificate check")
    adapter.onCheckCertificate(CheckCertificateParam(AdapterConfig(instance))).let { result ->
        if (result.isSuccess) result.certificatesToImport.forEach { (alias, certificate) -> println("  to import: $alias ${certificate.subjectX500Principal}") }
        else println("failed: ${result.errorMessage}")
    }

    println("== Discovery")
    try {
        adapter.onDiscover(DiscoveryParam(instance)).forEach { println("  ${it.resourceKey}") }
    } catch (e: Exception) {
        println("failed: ${e.message}")
    }

    for (cycle in 1..cycles) {
        // Every cycle but the first waits first. A pause of 5 gives Thread.sleep(5000), and 0 does
        // not wait.
        if (cycle > 1) Thread.sleep(pauseSeconds * 1000)
        println("== Collection $cycle")
        adapter.onCollect(instance, emptyList())
        printCycle(adapter)
    }

    println("== Licensed adapter")
    // It gets an instance name and id separate from the sample adapter's.
    val licensed = LicensedSampleServersAdapter("sample-licensed", 2)
    licensed.onConfigure(instance)
    try {
        licensed.onDiscover(DiscoveryParam(instance))
    } catch (e: Exception) {
        println("discovery failed: ${e.message}")
    }
    licensed.onCollect(instance, emptyList())
    printCycle(licensed)
}

private fun printCycle(adapter: UnlicensedAdapter) {
    // A cycle may leave an exception, a result or both. With no result, nothing further is
    // printed.
    adapter.lastCollectionException?.let { println("collection error: ${it.message}") }
    val result = adapter.lastCollectionResult ?: return
    result.resources.forEach { resource ->
        println("  ${resource.resourceKey}${if (resource.isNotExisting) " (not existing)" else ""}${resource.statusMessage?.let { " ($it)" } ?: ""}")
        resource.allData.forEach { println("    $it") }
        resource.events.forEach { println("    event: $it") }
    }
    result.relationships.forEach { println("  relationship: $it") }
}

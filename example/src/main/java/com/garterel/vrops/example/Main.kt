package com.garterel.vrops.example

import com.garterel.vrops.compiler.generation.IManagementPackGenerationTask
import com.integrien.alive.common.adapter3.AdapterConfig
import com.integrien.alive.common.adapter3.DiscoveryParam
import com.integrien.alive.common.adapter3.TestParam
import com.integrien.alive.common.adapter3.config.ResourceConfig
import com.integrien.alive.common.adapter3.config.ResourceCredentialConfig
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig
import com.vmware.tvs.vrealize.adapter.core.UnlicensedAdapter
import java.io.File
import java.nio.file.Files
import kotlin.system.exitProcess

/**
 * The host's part, as vROps would do it: installs the pack's conf folder in a temporary adapter home,
 * builds the adapter instance from the arguments (the data file, then the user name), and runs the
 * sample adapter through configure, test connection, discovery and a number of collection cycles
 * (three by default, optionally apart, so the data file can be changed in between), printing what
 * comes back. Then it runs the licensed adapter once.
 */
fun main(args: Array<String>) {
    if (args.isEmpty()) {
        System.err.println("Arguments: <data file> [<user name>] [<collection cycles>] [<seconds between cycles>]")
        exitProcess(2)
    }
    val cycles = args.getOrNull(2)?.toInt() ?: 3
    val pauseSeconds = args.getOrNull(3)?.toLong() ?: 0
    val adapterHome = Files.createTempDirectory("adapter-home").toFile()
    System.setProperty("adapter.home", adapterHome.path + File.separator)
    File(adapterHome, "SampleServers/conf").mkdirs()
    File(adapterHome, "SampleServers/conf/" + IManagementPackGenerationTask.propertiesFileName("Sample", "Servers"))
        .writeText("relationship_sync_interval=1\n")

    val instance = ResourceConfig("Sample Instance", "SampleServersAdapter_instance", "SampleServersAdapter", 1,
        listOf(ResourceIdentifierConfig("data_file", File(args[0]).absolutePath, true)),
        ResourceCredentialConfig("sample_credentials", mapOf("user" to args.getOrElse(1) { "admin" })))

    val adapter = SampleServersAdapter("sample", 1)
    adapter.onConfigure(instance)

    println("== Test connection")
    try {
        adapter.onTest(TestParam(AdapterConfig(instance)))
        println("passed")
    } catch (e: Exception) {
        println("failed: ${e.message}")
    }

    println("== Discovery")
    try {
        adapter.onDiscover(DiscoveryParam(instance)).forEach { println("  ${it.resourceKey}") }
    } catch (e: Exception) {
        println("failed: ${e.message}")
    }

    for (cycle in 1..cycles) {
        if (cycle > 1) Thread.sleep(pauseSeconds * 1000)
        println("== Collection $cycle")
        adapter.onCollect(instance, emptyList())
        printCycle(adapter)
    }

    println("== Licensed adapter")
    val licensed = LicensedSampleServersAdapter("sample-licensed", 2)
    licensed.onConfigure(instance)
    licensed.onCollect(instance, emptyList())
    printCycle(licensed)
}

private fun printCycle(adapter: UnlicensedAdapter) {
    adapter.lastCollectionException?.let { println("collection error: ${it.message}") }
    val result = adapter.lastCollectionResult ?: return
    result.resources.forEach { resource ->
        println("  ${resource.resourceKey}")
        resource.allData.forEach { println("    $it") }
        resource.events.forEach { println("    event: $it") }
    }
    result.relationships.forEach { println("  relationship: $it") }
}

/*
 * Turns a local text file into server and disk resources, server events and server-to-disk
 * relationships for a self-describing collector. The describe methods declare the connection
 * parameters, the two resource kinds with their metrics, the relationship and the bad_line error.
 * collect then builds data from those same definition objects, so any metric or key it uses must
 * also appear in describeCollectionResult. testConnection and collect both take the file path from
 * the DATA_FILE parameter through dataFile.
 */
package com.garterel.vrops.example

import com.garterel.exuno.ISelfDescribingDataCollector
import com.garterel.exuno.common.ExUnoDataType
import com.garterel.exuno.common.ExUnoErrorCategory
import com.garterel.exuno.common.ExUnoErrorSeverity
import com.garterel.exuno.common.ExUnoUnit
import com.garterel.exuno.definition.ExUnoCollectionResultDefinition
import com.garterel.exuno.definition.ExUnoConnectionInfoDefinition
import com.garterel.exuno.definition.ExUnoErrorDefinition
import com.garterel.exuno.definition.ExUnoEventDefinition
import com.garterel.exuno.definition.ExUnoRelationshipDefinition
import com.garterel.exuno.definition.ExUnoResourceDefinition
import com.garterel.exuno.definition.MetricDefinition
import com.garterel.exuno.definition.ParameterDefinition
import com.garterel.exuno.logging.ILogger
import com.garterel.exuno.request.ConnectionInfo
import com.garterel.exuno.result.ExUnoCollectionResult
import com.garterel.exuno.result.ExUnoCollectionSessionError
import com.garterel.exuno.result.ExUnoEvent
import com.garterel.exuno.result.ExUnoRelationship
import com.garterel.exuno.result.ExUnoResource
import com.garterel.exuno.result.ExUnoTestConnectionResult
import com.garterel.exuno.result.ExUnoTestResult
import com.garterel.exuno.result.IResourceEvent
import java.io.File
import java.util.Date

/**
 * Reads servers, their disks and events from a local text file, one record a line:
 *
 *     server <name> <cpu> <memory> <os>
 *     disk <server> <disk> <used percent>
 *     event <server> <message...>
 *
 * Blank lines and lines starting with '#' are skipped; any other line is reported as an error.
 */
class SampleDataCollector : ISelfDescribingDataCollector {
    /**
     * Key metrics identify a resource, and a server is keyed by its name alone.
     */
    private val serverName = MetricDefinition("server_name", "Server Name", ExUnoDataType.STRING, ExUnoUnit.NONE).asKey()
    private val cpu = MetricDefinition("cpu", "CPU Usage", ExUnoDataType.FLOAT, ExUnoUnit.NONE).withCategory("Performance")
    private val memory = MetricDefinition("memory", "Memory Usage", ExUnoDataType.FLOAT, ExUnoUnit.NONE).withCategory("Performance")
    private val os = MetricDefinition("os", "Operating System", ExUnoDataType.STRING, ExUnoUnit.NONE).asProperty()
    /**
     * A disk is keyed by server name and disk name together, so disks with the same name on
     * different servers stay apart.
     */
    private val diskServer = MetricDefinition("disk_server", "Server Name", ExUnoDataType.STRING, ExUnoUnit.NONE).asKey()
    private val diskName = MetricDefinition("disk_name", "Disk Name", ExUnoDataType.STRING, ExUnoUnit.NONE).asKey()
    private val used = MetricDefinition("used", "Used Space", ExUnoDataType.FLOAT, ExUnoUnit.NONE)
    /**
     * WARNING severity matches the events collect creates under this key.
     */
    private val serverEvent = ExUnoEventDefinition("server_event", "Server Event", IResourceEvent.Severity.WARNING, null)

    override fun getCollectorType() = SampleCollectorRef.type

    override fun describeConnectionInfo() = ExUnoConnectionInfoDefinition(listOf(
        ParameterDefinition(SampleParameterRef.DATA_FILE.getName(), "Data File").withDescription("The text file the servers are read from."),
        ParameterDefinition(SampleParameterRef.USER.getName(), "User Name")))

    override fun describeCollectionResult() = ExUnoCollectionResultDefinition(
        listOf(
            ExUnoResourceDefinition("server", "Server", listOf(serverName, cpu, memory, os), listOf(serverEvent)),
            ExUnoResourceDefinition("disk", "Disk", listOf(diskServer, diskName, used), emptyList())),
        listOf(ExUnoRelationshipDefinition("server", "disk")),
        listOf(ExUnoErrorDefinition("bad_line", "Unreadable Line", ExUnoErrorCategory.CONFIGURATION, ExUnoErrorSeverity.STANDARD, "Correct the line in the data file.", false)))

    /**
     * A single FATAL check, which passes only when the file can be read.
     */
    override fun testConnection(connectionInfo: ConnectionInfo, logger: ILogger) = ExUnoTestConnectionResult(listOf(
        dataFile(connectionInfo).let { file ->
            ExUnoTestResult("Data File", ExUnoErrorSeverity.FATAL, file.canRead(),
                if (file.canRead()) "${file.path} can be read" else "data_file ${file.path} cannot be read",
                "Give the path of an existing, readable file.")
        }))

    /**
     * Reads the whole file in one pass; a bad line adds an error, and reading goes on with the
     * next line.
     */
    override fun collect(connectionInfo: ConnectionInfo, logger: ILogger): ExUnoCollectionResult {
        val result = ExUnoCollectionResult()
        // Servers seen so far, by name. Disk and event lines look their server up here, so a
        // server's line must come before its disks and events.
        val servers = mutableMapOf<String, ExUnoResource>()
        dataFile(connectionInfo).readLines().forEachIndexed { index, line ->
            val fields = line.trim().split(Regex("\\s+"))
            try {
                // Missing fields throw IndexOutOfBoundsException, bad numbers
                // NumberFormatException, an unknown server NoSuchElementException and an unknown
                // record IllegalArgumentException. All four are RuntimeExceptions, caught below.
                when (fields[0]) {
                    "" -> Unit
                    "server" -> servers[fields[1]] = ExUnoResource("server", "Server", fields[1],
                        listOf(serverName.toMetric(fields[1]), cpu.toMetric(fields[2].toDouble()), memory.toMetric(fields[3].toDouble()), os.toMetric(fields[4])),
                        emptyList()).also { result.addResources(listOf(it)) }
                    "disk" -> ExUnoResource("disk", "Disk", "${fields[1]}/${fields[2]}",
                        listOf(diskServer.toMetric(fields[1]), diskName.toMetric(fields[2]), used.toMetric(fields[3].toDouble())),
                        emptyList()).also { disk ->
                        result.addResources(listOf(disk))
                        // getValue runs after the disk was already added, so a disk whose server
                        // is unknown stays in the result without a relationship.
                        result.addRelationships(listOf(ExUnoRelationship(servers.getValue(fields[1]), disk)))
                    }
                    "event" -> servers.getValue(fields[1]).addEvents(listOf(ExUnoEvent("server_event", "Server Event",
                        IResourceEvent.Severity.WARNING, fields.drop(2).joinToString(" "), null, Date())))
                    else -> require(fields[0].startsWith("#")) { "unknown record '${fields[0]}'" }
                }
            } catch (e: RuntimeException) {
                result.addErrors(listOf(ExUnoCollectionSessionError("bad_line", "Unreadable Line", ExUnoErrorSeverity.STANDARD,
                    "Line ${index + 1} of the data file could not be read: $line", "Correct the line in the data file.", null)))
            }
        }
        return result
    }

    /**
     * A missing parameter gives File(""), which cannot be read. testConnection then fails, and
     * collect throws from readLines, outside the per-line catch.
     */
    private fun dataFile(connectionInfo: ConnectionInfo) = File(connectionInfo.get(SampleParameterRef.DATA_FILE.getName()) ?: "")
}

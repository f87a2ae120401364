/*
 * Names the sample collector's collector, resource, metric, event, error and connection parameter
 * types as ExUno definition references, each constant returning its own type string. The collector
 * lists every SampleResourceRef and SampleErrorRef constant, each resource returns the collector,
 * and each metric returns its resource, so lookups run both ways; events and parameters are linked
 * to neither.
 */
package com.garterel.vrops.example

import com.garterel.exuno.defref.IConnectionInfoParameterDefRef
import com.garterel.exuno.defref.IExUnoDataCollectorDefRef
import com.garterel.exuno.defref.IExUnoErrorDefRef
import com.garterel.exuno.defref.IExUnoEventDefRef
import com.garterel.exuno.defref.IExUnoMetricDefRef
import com.garterel.exuno.defref.IExUnoResourceDefRef

/**
 * The sample data collector.
 */
object SampleCollectorRef : IExUnoDataCollectorDefRef {
    override fun getType() = "sample_file_collector"
    /**
     * Built from values() at each call, so a constant added to SampleResourceRef is reported with
     * no change here, in declaration order: SERVER, then DISK.
     */
    override fun getResources(): Collection<IExUnoResourceDefRef> = SampleResourceRef.values().toList()
    override fun getErrors(): Collection<IExUnoErrorDefRef> = SampleErrorRef.values().toList()
}

/**
 * The resources the sample collector reports.
 */
enum class SampleResourceRef(private val type: String) : IExUnoResourceDefRef {
    SERVER("server"),
    DISK("disk");

    override fun getType() = type
    /**
     * The object and this enum refer to each other only inside function bodies, so neither needs
     * the other while it initializes.
     */
    override fun getDataCollector(): IExUnoDataCollectorDefRef = SampleCollectorRef
}

/**
 * The metrics of the sample resources.
 */
enum class SampleMetricRef(private val type: String, private val resource: SampleResourceRef) : IExUnoMetricDefRef {
    /**
     * Four metrics belong to SERVER and three to DISK.
     */
    SERVER_NAME("server_name", SampleResourceRef.SERVER),
    CPU("cpu", SampleResourceRef.SERVER),
    MEMORY("memory", SampleResourceRef.SERVER),
    OS("os", SampleResourceRef.SERVER),
    DISK_SERVER("disk_server", SampleResourceRef.DISK),
    DISK_NAME("disk_name", SampleResourceRef.DISK),
    USED("used", SampleResourceRef.DISK);

    override fun getType() = type
    override fun getResource(): IExUnoResourceDefRef = resource
}

/**
 * The events of the sample resources.
 */
enum class SampleEventRef(private val type: String) : IExUnoEventDefRef {
    SERVER_EVENT("server_event");

    override fun getType() = type
}

/**
 * The errors the sample collector reports.
 */
enum class SampleErrorRef(private val type: String) : IExUnoErrorDefRef {
    BAD_LINE("bad_line");

    override fun getType() = type
}

/**
 * The connection parameters of the sample collector.
 */
enum class SampleParameterRef(private val parameterName: String) : IConnectionInfoParameterDefRef {
    DATA_FILE("data_file"),
    USER("user");

    /**
     * The field is not called name because Kotlin enums already have a name property; DATA_FILE
     * returns "data_file" while its enum name stays DATA_FILE.
     */
    override fun getName() = parameterName
}

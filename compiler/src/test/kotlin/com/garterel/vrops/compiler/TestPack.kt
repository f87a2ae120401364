/*
 * Supplies the shared fixtures the compiler tests build on: enum references for two data
 * collectors and their resources, metrics, events, errors and connection parameters. It also
 * provides two self-describing collectors whose collect and test-connection results a test sets
 * through companion lambdas, factories for resources, events and collection results, and a small
 * pack definition with adapter wiring. The enum refs point at each other: resources name their
 * collector and metrics name their resource. The collectors take their metric descriptions from
 * those refs, so a new TestMetricRef entry changes what a collector describes. The companion
 * lambdas are global to the JVM, so a replaced lambda stays in place for later tests. The adapter
 * helpers create a temporary adapter home once and make sure a properties file exists before they
 * build and configure the adapter.
 */
package com.garterel.vrops.compiler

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
import com.garterel.exuno.defref.IConnectionInfoParameterDefRef
import com.garterel.exuno.defref.IExUnoDataCollectorDefRef
import com.garterel.exuno.defref.IExUnoErrorDefRef
import com.garterel.exuno.defref.IExUnoEventDefRef
import com.garterel.exuno.defref.IExUnoMetricDefRef
import com.garterel.exuno.defref.IExUnoResourceDefRef
import com.garterel.exuno.logging.ILogger
import com.garterel.exuno.request.ConnectionInfo
import com.garterel.exuno.result.ExUnoCollectionResult
import com.garterel.exuno.result.ExUnoEvent
import com.garterel.exuno.result.ExUnoRelationship
import com.garterel.exuno.result.ExUnoResource
import com.garterel.exuno.result.ExUnoTestConnectionResult
import com.garterel.exuno.result.ICollectionResult
import com.garterel.exuno.result.IResourceEvent
import com.garterel.exuno.result.ITestConnectionResult
import com.garterel.vrops.compiler.definition.DataProviderDefinition
import com.garterel.vrops.compiler.definition.ManagementPackDefinition
import com.garterel.vrops.compiler.execution.UnlicensedManagementPackExecutor
import com.garterel.vrops.compiler.execution.configuration.IManagementPackConfiguration
import com.garterel.vrops.compiler.execution.configuration.user.CredentialSetViaReference
import com.garterel.vrops.compiler.generation.IManagementPackGenerationTask
import com.integrien.alive.common.adapter3.config.ResourceConfig
import com.integrien.alive.common.adapter3.config.ResourceCredentialConfig
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig
import java.io.File
import java.nio.file.Files
import java.util.Date

/** The test collectors: one of hosts with disks, and a second, independent one of services. */
enum class TestCollectorRef(private val type: String) : IExUnoDataCollectorDefRef {
    HOSTS("test_hosts"), SERVICES("test_services");

    override fun getType() = type
    /**
     * Resources belong to a collector through their own collector field, so HOSTS yields HOST and
     * DISK, and SERVICES yields only SERVICE, in enum order.
     */
    override fun getResources(): Collection<IExUnoResourceDefRef> = TestResourceRef.values().filter { it.dataCollector == this }
    /**
     * Only HOSTS reports errors; it reports every TestErrorRef, which is just TIMEOUT.
     */
    override fun getErrors(): Collection<IExUnoErrorDefRef> = if (this == HOSTS) TestErrorRef.values().toList() else emptyList()
}

enum class TestResourceRef(private val type: String, private val collector: TestCollectorRef) : IExUnoResourceDefRef {
    /**
     * Each resource names its collector here, and TestCollectorRef.getResources filters on this
     * field, so a new resource needs no change in the collector enum.
     */
    HOST("host", TestCollectorRef.HOSTS), DISK("disk", TestCollectorRef.HOSTS), SERVICE("service", TestCollectorRef.SERVICES);

    override fun getType() = type
    override fun getDataCollector(): IExUnoDataCollectorDefRef = collector
}

/**
 * Each metric ref carries the MetricDefinition that the collectors describe and that the resource
 * factories turn into values. The ref's type is read from that definition, so the two cannot
 * differ.
 */
enum class TestMetricRef(private val resourceRef: TestResourceRef, val definition: MetricDefinition) : IExUnoMetricDefRef {
    /**
     * HOST_NAME, DISK_NAME and SERVICE_NAME are keys, and OS and SERVICE_HOST are properties. A
     * metric without withCategory compiles under the Uncategorized group, giving keys such as
     * Uncategorized|host_name.
     */
    HOST_NAME(TestResourceRef.HOST, MetricDefinition("host_name", "Host Name", ExUnoDataType.STRING, ExUnoUnit.NONE).asKey()),
    CPU(TestResourceRef.HOST, MetricDefinition("cpu_usage", "CPU Usage", ExUnoDataType.FLOAT, ExUnoUnit.NONE).withCategory("Performance")),
    REQUESTS(TestResourceRef.HOST, MetricDefinition("requests", "Requests", ExUnoDataType.COUNTER, ExUnoUnit.NONE).withCategory("Performance")),
    OS(TestResourceRef.HOST, MetricDefinition("os", "Operating System", ExUnoDataType.STRING, ExUnoUnit.NONE).asProperty()),
    DISK_NAME(TestResourceRef.DISK, MetricDefinition("disk_name", "Disk Name", ExUnoDataType.STRING, ExUnoUnit.NONE).asKey()),
    DISK_USED(TestResourceRef.DISK, MetricDefinition("used_percent", "Used", ExUnoDataType.FLOAT, ExUnoUnit.NONE)),
    SERVICE_NAME(TestResourceRef.SERVICE, MetricDefinition("service_name", "Service Name", ExUnoDataType.STRING, ExUnoUnit.NONE).asKey()),
    SERVICE_HOST(TestResourceRef.SERVICE, MetricDefinition("service_host", "Service Host", ExUnoDataType.STRING, ExUnoUnit.NONE).asProperty());

    override fun getType(): String = definition.type
    override fun getResource(): IExUnoResourceDefRef = resourceRef
}

enum class TestEventRef(private val type: String) : IExUnoEventDefRef {
    HOST_DOWN("host_down");

    override fun getType() = type
}

enum class TestErrorRef(private val type: String) : IExUnoErrorDefRef {
    TIMEOUT("timeout");

    override fun getType() = type
}

enum class TestParameterRef(private val parameterName: String) : IConnectionInfoParameterDefRef {
    /**
     * These names match the ParameterDefinition names in HostsCollector.describeConnectionInfo;
     * ServicesCollector describes only server.
     */
    SERVER("server"), PORT("port"), USER("user"), PASSWORD("password");

    override fun getName() = parameterName
}

/**
 * A collector whose results a test sets through [collect] and [testConnection] of its companion; it
 * describes hosts with disks ([TestCollectorRef.HOSTS]).
 */
open class HostsCollector : ISelfDescribingDataCollector {
    /**
     * State shared by every HostsCollector instance and every test in the JVM. A test assigns
     * collect or testConnection to decide what the next call returns, and reads lastConnectionInfo
     * to see what the adapter passed in.
     */
    companion object {
        /**
         * By default, collection returns an empty result and test connection returns a result
         * built from an empty list.
         */
        var collect: (ConnectionInfo) -> ICollectionResult = { ExUnoCollectionResult() }
        var testConnection: (ConnectionInfo) -> ITestConnectionResult = { ExUnoTestConnectionResult(emptyList()) }
        var lastConnectionInfo: ConnectionInfo? = null
        /**
         * The event definition attached to the host resource; its type matches
         * TestEventRef.HOST_DOWN and the events that hostDown makes.
         */
        val HOST_DOWN = ExUnoEventDefinition("host_down", "Host Down", IResourceEvent.Severity.CRITICAL, "Restart the host")
    }

    override fun getCollectorType() = TestCollectorRef.HOSTS.type

    /**
     * Port is optional and password is sensitive; in the compiled credential set, password is the
     * only field flagged as a password.
     */
    override fun describeConnectionInfo() = ExUnoConnectionInfoDefinition(listOf(
        ParameterDefinition("server", "Server"),
        ParameterDefinition("port", "Port").asOptional(),
        ParameterDefinition("user", "User Name"),
        ParameterDefinition("password", "Password").asSensitive()))

    /**
     * Describes host and disk resources with metrics taken from TestMetricRef, plus the host-down
     * event on hosts only. It also declares a host-to-disk relationship and the timeout error,
     * whose label and recommendation reappear in the compiled error symptom.
     */
    override fun describeCollectionResult() = ExUnoCollectionResultDefinition(
        listOf(
            ExUnoResourceDefinition("host", "Host", metricsOf(TestResourceRef.HOST), listOf(HOST_DOWN)),
            ExUnoResourceDefinition("disk", "Disk", metricsOf(TestResourceRef.DISK), emptyList())),
        listOf(ExUnoRelationshipDefinition("host", "disk")),
        listOf(ExUnoErrorDefinition("timeout", "Timeout", ExUnoErrorCategory.CONNECTIVITY, ExUnoErrorSeverity.CRITICAL, "Check the network", false)))

    override fun collect(connectionInfo: ConnectionInfo, logger: ILogger): ICollectionResult {
        // Recorded before delegating, so a test can inspect the connection info even when its
        // collect lambda throws.
        lastConnectionInfo = connectionInfo
        return collect.invoke(connectionInfo)
    }

    /**
     * Unlike collect, this records nothing and returns whatever the companion lambda yields.
     */
    override fun testConnection(connectionInfo: ConnectionInfo, logger: ILogger): ITestConnectionResult = testConnection.invoke(connectionInfo)
}

/** A second collector, of services ([TestCollectorRef.SERVICES]). */
class ServicesCollector : ISelfDescribingDataCollector {
    companion object {
        /**
         * The same swap-in hook as HostsCollector, but ServicesCollector keeps no last connection
         * info and its test-connection result is fixed.
         */
        var collect: (ConnectionInfo) -> ICollectionResult = { ExUnoCollectionResult() }
    }

    override fun getCollectorType() = TestCollectorRef.SERVICES.type
    override fun describeConnectionInfo() = ExUnoConnectionInfoDefinition(listOf(ParameterDefinition("server", "Server")))
    /**
     * One service resource, with no relationships and no errors.
     */
    override fun describeCollectionResult() = ExUnoCollectionResultDefinition(
        listOf(ExUnoResourceDefinition("service", "Service", metricsOf(TestResourceRef.SERVICE), emptyList())), emptyList(), emptyList())
    override fun collect(connectionInfo: ConnectionInfo, logger: ILogger): ICollectionResult = collect.invoke(connectionInfo)
    override fun testConnection(connectionInfo: ConnectionInfo, logger: ILogger): ITestConnectionResult = ExUnoTestConnectionResult(emptyList())
}

/**
 * Returns the definitions of every metric ref whose resource is the given one, in enum order. For
 * HOST that is host_name, cpu_usage, requests and os, the order the compiled metric keys show.
 */
private fun metricsOf(resource: TestResourceRef) = TestMetricRef.values().filter { it.resource == resource }.map { it.definition }

/** A host resource with its metrics, optionally its [events] and [disks] (name to used percent). */
fun host(name: String, cpu: Double, requests: Long = 0, os: String = "linux", events: List<ExUnoEvent> = emptyList()) = ExUnoResource(
    "host", "Host", name,
    listOf(TestMetricRef.HOST_NAME.definition.toMetric(name), TestMetricRef.CPU.definition.toMetric(cpu),
        TestMetricRef.REQUESTS.definition.toMetric(requests), TestMetricRef.OS.definition.toMetric(os)),
    events)

/**
 * A disk resource whose key metric is its name; a resultOf link pairs it with a host as the child.
 */
fun disk(name: String, used: Double) = ExUnoResource("disk", "Disk", name,
    listOf(TestMetricRef.DISK_NAME.definition.toMetric(name), TestMetricRef.DISK_USED.definition.toMetric(used)), emptyList())

/**
 * The host name is stored only as a property value, not as a relationship.
 */
fun service(name: String, host: String) = ExUnoResource("service", "Service", name,
    listOf(TestMetricRef.SERVICE_NAME.definition.toMetric(name), TestMetricRef.SERVICE_HOST.definition.toMetric(host)), emptyList())

/**
 * The type, name, severity and recommendation mirror HostsCollector.HOST_DOWN. Only the message
 * varies, and the time stamp is taken when the event is made.
 */
fun hostDown(message: String) = ExUnoEvent("host_down", "Host Down", IResourceEvent.Severity.CRITICAL, message, "Restart the host", Date())

/** A collection result of [resources] with a parent/child relationship for each pair in [links]. */
fun resultOf(vararg resources: ExUnoResource, links: List<Pair<ExUnoResource, ExUnoResource>> = emptyList()) = ExUnoCollectionResult().apply {
    // Resources are added before relationships, and each link uses the very resource objects
    // passed in.
    addResources(resources.toList())
    addRelationships(links.map { ExUnoRelationship(it.first, it.second) })
}

/** The hosts data provider definition of the test pack. */
fun hostsProvider() = DataProviderDefinition(HostsCollector(), TestCollectorRef.HOSTS)
    .withCredentialSets(CredentialSetViaReference("test_credentials", "Test Credentials", setOf(TestParameterRef.USER, TestParameterRef.PASSWORD)))

/**
 * Uses the same credential set key and label as the hosts provider, but the set has no fields.
 */
fun servicesProvider() = DataProviderDefinition(ServicesCollector(), TestCollectorRef.SERVICES)
    .withCredentialSets(CredentialSetViaReference("test_credentials", "Test Credentials", emptySet()))

/** The test pack: owner "Test", product "Pack", adapter kind "TestAdapter". */
fun testPack() = ManagementPackDefinition("TestPack", "Test Pack", "Test", "Pack", "TestAdapter", "TestAdapter_instance", "TestPack")

/** The adapter home of this JVM, with the pack's conf folder. */
val adapterHome: File by lazy {
    // Runs once per JVM, on first access. It sets adapter.home with a trailing separator and
    // creates TestPack/conf, so the properties file lands where the adapter home points.
    Files.createTempDirectory("adapter-home").toFile().also {
        System.setProperty("adapter.home", it.path + File.separator)
        File(it, "TestPack/conf").mkdirs()
    }
}

/** Writes the pack's adapter.properties file. */
fun writeProperties(vararg lines: String) {
    // The file name comes from the generation task's naming for owner Test and product Pack, which
    // matches testPack. Earlier content is replaced, and with no lines the file is empty.
    File(adapterHome, "TestPack/conf/" + IManagementPackGenerationTask.propertiesFileName("Test", "Pack")).writeText(lines.joinToString("\n"))
}

/** The adapter class a pack author writes, over a given configuration. */
class TestAdapter(override val managementPackConfiguration: IManagementPackConfiguration) : UnlicensedManagementPackExecutor("test", 1)

/** The adapter-instance configuration the host hands the adapter. */
fun instanceConfig(identifiers: Map<String, String> = mapOf("server" to "localhost"),
                   credentials: Map<String, String> = mapOf("user" to "admin", "password" to "secret"),
                   credentialKind: String = "test_credentials", resourceId: Int = 7) = ResourceConfig(
    "Test Instance", "TestAdapter_instance", "TestAdapter", resourceId,
    identifiers.map { ResourceIdentifierConfig(it.key, it.value, true) },
    ResourceCredentialConfig(credentialKind, credentials))

/** Creates the adapter for [definition] as the host does and configures it. */
fun configuredAdapter(definition: ManagementPackDefinition, config: ResourceConfig = instanceConfig()): TestAdapter {
    // Reading adapterHome forces its lazy setup, including the adapter.home system property,
    // before anything below runs.
    adapterHome
    // An empty properties file is written only when none exists, so properties a test wrote
    // earlier with writeProperties are kept.
    if (!File(adapterHome, "TestPack/conf/" + IManagementPackGenerationTask.propertiesFileName("Test", "Pack")).exists()) writeProperties()
    // The definition is compiled into a configuration first, then onConfigure receives the
    // instance config, which defaults to server localhost, user admin and the test_credentials
    // kind.
    return TestAdapter(definition.createConfiguration()).apply { onConfigure(config) }
}

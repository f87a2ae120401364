/*
 * Tests complete collection cycles as vROps sees them. Each test writes adapter properties, builds
 * a configured TestAdapter from the test pack and swaps in new static `collect` lambdas on
 * HostsCollector and ServicesCollector. It then calls onCollect through `cycle` or `failure` and
 * inspects lastCollectionResult or lastCollectionException; onCollect records the outcome rather
 * than throwing it. Tests use distinct instance ids, which appear for example as the prefix of the
 * max-observations file name, so state kept per instance does not carry from one test to another.
 * Small extension helpers look up the sent resources and their data by name and by key string.
 */
package com.garterel.vrops.compiler.execution

import com.garterel.exuno.common.ExUnoCategory
import com.garterel.exuno.common.ExUnoDataType
import com.garterel.exuno.common.ExUnoErrorSeverity
import com.garterel.exuno.common.ExUnoMetricClass
import com.garterel.exuno.common.ExUnoUnit
import com.garterel.exuno.definition.ExUnoCollectionResultDefinition
import com.garterel.exuno.definition.ExUnoErrorDefinition
import com.garterel.exuno.definition.ExUnoResourceDefinition
import com.garterel.exuno.definition.MetricDefinition
import com.garterel.exuno.extensions.timeseries.ExUnoTimeSeriesMetric
import com.garterel.exuno.extensions.timeseries.datapoint.ExUnoDataPoint
import com.garterel.exuno.result.ExUnoCollectionSessionError
import com.garterel.exuno.result.ExUnoMetric
import com.garterel.exuno.result.ExUnoResource
import com.garterel.vrops.compiler.HostsCollector
import com.garterel.vrops.compiler.ServicesCollector
import com.garterel.vrops.compiler.TestAdapter
import com.garterel.vrops.compiler.TestCollectorRef
import com.garterel.vrops.compiler.TestMetricRef
import com.garterel.vrops.compiler.TestParameterRef
import com.garterel.vrops.compiler.TestResourceRef
import com.garterel.vrops.compiler.adapterHome
import com.garterel.vrops.compiler.configuredAdapter
import com.garterel.vrops.compiler.definition.DataProviderDefinition
import com.garterel.vrops.compiler.definition.resources.CustomMetricCalculation
import com.garterel.vrops.compiler.definition.resources.ResourceDefinition
import com.garterel.vrops.compiler.disk
import com.garterel.vrops.compiler.execution.configuration.user.CredentialSetViaReference
import com.garterel.vrops.compiler.execution.configuration.user.LicensingConfiguration
import com.garterel.vrops.compiler.execution.configuration.user.ResourceBasedLicensing
import com.garterel.vrops.compiler.execution.configuration.user.Suite
import com.garterel.vrops.compiler.host
import com.garterel.vrops.compiler.hostDown
import com.garterel.vrops.compiler.hostsProvider
import com.garterel.vrops.compiler.instanceConfig
import com.garterel.vrops.compiler.resultOf
import com.garterel.vrops.compiler.service
import com.garterel.vrops.compiler.servicesProvider
import com.garterel.vrops.compiler.testPack
import com.garterel.vrops.compiler.writeProperties
import com.integrien.alive.common.adapter3.config.ResourceConfig
import com.integrien.alive.common.util.CommonConstants.ResourceStatusEnum
import com.vmware.tvs.vrealize.adapter.core.CollectionResult
import com.vmware.tvs.vrealize.adapter.core.data.Resource
import com.vmware.tvs.vrealize.adapter.core.extensions.resourcelimiter.SortType
import com.vmware.tvs.vrealize.adapter.core.licensing.ModuleType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.util.Date

/** The hosts collector describing further metrics: an enum and a delimited-string property and a time series. */
class DetailedHostsCollector : HostsCollector() {
    /**
     * Keeps every resource definition from the base collector except "host", which is rebuilt with
     * the three extra metrics appended and its events kept. The relationship and error definitions
     * pass through unchanged.
     */
    override fun describeCollectionResult() = super.describeCollectionResult().let { base ->
        ExUnoCollectionResultDefinition(base.resourceDefinitions.map {
            if (it.type != "host") it else ExUnoResourceDefinition("host", "Host", it.metricDefinitions + listOf(STATE, TAGS, TEMPERATURE), it.eventDefinitions)
        }, base.relationshipDefinitions, base.errorDefinitions)
    }

    companion object {
        /**
         * asProperty makes these values properties rather than metrics; the groups test asserts
         * isProperty for state and tags.
         */
        val STATE: MetricDefinition = MetricDefinition("state", "State", ExUnoDataType.ENUM, ExUnoUnit.NONE).asProperty()
        val TAGS: MetricDefinition = MetricDefinition("tags", "Tags", ExUnoDataType.DELIMITED_STRING, ExUnoUnit.NONE).asProperty()
        /**
         * A plain float metric, used below to carry a time series of two data points.
         */
        val TEMPERATURE: MetricDefinition = MetricDefinition("temperature", "Temperature", ExUnoDataType.FLOAT, ExUnoUnit.NONE)
    }
}

class LiveCollectionTest {
    /**
     * Ten minutes before now; every timestamp below is an offset from it, so the two counter
     * samples are exactly 10 s apart.
     */
    private val t0 = System.currentTimeMillis() - 600_000

    /**
     * A COUNTER carries its own timestamp, which is what lets the adapter turn two samples into a
     * per-second rate.
     */
    private fun requests(value: Long, at: Long) = ExUnoMetric("requests", "Requests", value, ExUnoMetricClass.METRIC, ExUnoUnit.NONE,
        ExUnoCategory("Performance"), Date(at), emptySet(), ExUnoDataType.COUNTER)

    /**
     * Replaces the host's stock requests metric with one timestamped at `at`, and gives the host a
     * Host Down event named after it.
     */
    private fun hostAt(name: String, cpu: Double, requests: Long, at: Long) =
        host(name, cpu, events = listOf(hostDown("$name down"))).apply { removeMetric("requests"); addMetric(requests(requests, at)) }

    /**
     * Every error shares the code "timeout" and the title "Timeout". The fifth argument, null
     * here, is the text appended to the failure message in the fatal-error cycle.
     */
    private fun error(severity: ExUnoErrorSeverity, message: String) =
        ExUnoCollectionSessionError("timeout", "Timeout", severity, message, null, "trace")

    /**
     * Runs one cycle that must succeed: no exception is recorded, and the result is returned.
     */
    private fun TestAdapter.cycle(config: ResourceConfig): CollectionResult {
        onCollect(config, emptyList())
        assertNull(lastCollectionException)
        return lastCollectionResult!!
    }

    /**
     * Runs one cycle that must fail: no result is recorded, and the exception text is returned.
     */
    private fun TestAdapter.failure(config: ResourceConfig): String {
        onCollect(config, emptyList())
        assertNull(lastCollectionResult)
        return lastCollectionException!!.message!!
    }

    /**
     * single throws when the name is absent or repeated, so a lookup also asserts that exactly one
     * such resource was sent.
     */
    private fun CollectionResult.of(name: String) = resources.single { it.resourceName == name }
    private fun CollectionResult.names() = resources.map { it.resourceName }.toSet()
    /**
     * Keys compare by their "Category|name" string form; an empty list means the key was not sent.
     */
    private fun Resource.data(key: String) = allData.filter { it.key.toString() == key }
    /**
     * Prefers the numeric value and falls back to the string value; single asserts that exactly
     * one entry exists.
     */
    private fun Resource.value(key: String) = data(key).single().let { it.value ?: it.stringValue }
    /**
     * Drops the event's string up to its first ": ", leaving for example "Host Down: h1
     * down\nRecommendation: Restart the host".
     */
    private fun Resource.messages() = events.map { it.toString().substringAfter(": ") }

    @Test
    fun `each cycle hands vROps the providers' resources, metrics, properties, events and relationships`() {
        writeProperties()
        val config = instanceConfig(resourceId = 11)
        val adapter = configuredAdapter(testPack().withDataProviderDefinitions(hostsProvider(), servicesProvider()), config)
        // The link ends are new objects with other values, yet the sent relationship joins h1 and
        // sda, so links are matched by resource rather than by the same object instance.
        HostsCollector.collect = { resultOf(hostAt("h1", 12.5, 1000, t0), disk("sda", 40.0), links = listOf(host("h1", 0.0) to disk("sda", 0.0))) }
        ServicesCollector.collect = { resultOf(service("web", "h1")) }

        val first = adapter.cycle(config)
        // "Test Instance" is the adapter instance resource, sent alongside the collected ones.
        assertEquals(setOf("Test Instance", "h1", "sda", "web"), first.names())
        val h1 = first.of("h1")
        assertEquals("TestAdapter", h1.adapterKind)
        assertEquals("test_pack_test_hosts_host", h1.resourceKind)
        // Identifiers come in this order: the collected host_name, then the adapter instance id
        // taken from resourceId 11.
        assertEquals(listOf("host_name" to "h1", "adapter_instance_id" to "11"), h1.resourceKey.identifiers.map { it.key to it.value })
        assertEquals("test_pack_test_hosts_disk", first.of("sda").resourceKind)
        assertEquals("test_pack_test_services_service", first.of("web").resourceKind)
        assertEquals(12.5, h1.value("Performance|cpu_usage"))
        assertEquals("linux", h1.value("Uncategorized|os"))
        assertTrue(h1.data("Uncategorized|os").single().key.isProperty)
        assertFalse(h1.data("Performance|cpu_usage").single().key.isProperty)
        assertEquals(emptyList<Any>(), h1.data("Performance|requests"), "a counter's first value only seeds the cache")
        assertEquals(40.0, first.of("sda").value("Uncategorized|used_percent"))
        assertEquals(listOf("Host Down: h1 down\nRecommendation: Restart the host"), h1.messages())
        // The event's string form starts with its type and criticality, followed by " at " and the
        // time.
        assertTrue(h1.events.single().toString().startsWith("NOTIFICATION ALERT_CRITICALITY_LEVEL_CRITICAL at "))
        assertEquals(listOf("h1" to "sda"), first.relationships.map { it.parent.resourceName to it.child.resourceName })

        HostsCollector.collect = { resultOf(hostAt("h1", 14.0, 3000, t0 + 10_000)) }
        val second = adapter.cycle(config)
        assertEquals(200.0, second.of("h1").value("Performance|requests"), "(3000 - 1000) over 10 s")
        assertEquals(14.0, second.of("h1").value("Performance|cpu_usage"))
        // sda is missing from the second collection but is still sent, marked as not existing.
        assertTrue(second.of("sda").isNotExisting)
        assertFalse(second.of("h1").isNotExisting)
    }

    @Test
    fun `groups, enum and delimited-string properties, time series and custom metrics come from the collector's input`() {
        writeProperties()
        val config = instanceConfig(resourceId = 12)
        // The provider is built directly on DetailedHostsCollector so that the extra metric
        // definitions are known, with a credential set of user and password.
        val provider = DataProviderDefinition(DetailedHostsCollector(), TestCollectorRef.HOSTS)
            .withCredentialSets(CredentialSetViaReference("test_credentials", "Test Credentials", setOf(TestParameterRef.USER, TestParameterRef.PASSWORD)))
            .withSpecialTreatmentForResource(TestResourceRef.HOST) {
                // Grouping moves cpu_usage from "Performance" to "Load|CPU". The computed metric
                // therefore refers to it by the grouped key, and the custom metric counts this
                // host's "disk" children in the collection result.
                it.whoseMetricsAreOrganizedIntoTheFollowingGroups(mapOf(arrayOf("Load", "CPU") to setOf(TestMetricRef.CPU)))
                    .withComputedMetrics(mapOf(MetricDefinition("cpu_double", "CPU Double", ExUnoDataType.FLOAT, ExUnoUnit.NONE) to "\${this, metric=Load|CPU|cpu_usage} * 2"))
                    .withCustomMetrics(CustomMetricCalculation(MetricDefinition("disk_count", "Disk Count", ExUnoDataType.INTEGER, ExUnoUnit.NONE).withCategory("Details"),
                        { _, objects -> objects.collectionResult.getChildrenOf(objects.thisResource.uniqueId, "disk").size }))
            }
        val adapter = configuredAdapter(testPack().withDataProviderDefinitions(provider), config)
        val series = ExUnoTimeSeriesMetric("temperature", "Temperature", ExUnoDataType.FLOAT,
            listOf(ExUnoDataPoint(Date(t0), 20.0, ExUnoDataType.FLOAT), ExUnoDataPoint(Date(t0 + 60_000), 21.5, ExUnoDataType.FLOAT)))
        val h1 = host("h1", 12.5, os = "bsd").apply {
            addMetrics(listOf(DetailedHostsCollector.STATE.toMetric("RUNNING"), DetailedHostsCollector.TAGS.toMetric("a,b,c"), series))
        }
        // Two disks are linked to h1, so the disk_count calculation finds 2.
        HostsCollector.collect = { resultOf(h1, disk("sda", 1.0), disk("sdb", 2.0), links = listOf(h1 to disk("sda", 1.0), h1 to disk("sdb", 2.0))) }

        val sent = adapter.cycle(config).of("h1")
        // Only the grouped key is sent; the original Performance key is gone.
        assertEquals(12.5, sent.value("Load|CPU|cpu_usage"))
        assertEquals(emptyList<Any>(), sent.data("Performance|cpu_usage"))
        for ((key, value) in listOf("Uncategorized|os" to "bsd", "Uncategorized|state" to "RUNNING", "Uncategorized|tags" to "a,b,c")) {
            assertEquals(value, sent.value(key))
            assertTrue(sent.data(key).single().key.isProperty, key)
        }
        // Every data point of the series is sent with its own timestamp, not just the latest
        // value.
        assertEquals(listOf(t0 to 20.0, t0 + 60_000 to 21.5), sent.data("Uncategorized|temperature").map { it.timestamp to it.value })
        // The integer count is read back as a double.
        assertEquals(2.0, sent.value("Details|disk_count"))
        assertTrue(sent.allData.none { it.key.toString().contains("cpu_double") }, "a computed metric is the platform's to compute")
    }

    @Test
    fun `max-observed variants are sent and kept across cycles and adapter restarts in the work directory`() {
        writeProperties()
        val config = instanceConfig(resourceId = 13)
        // A lambda, so that each adapter, including the restarted one, is configured from a fresh
        // pack definition.
        val pack = { testPack().withDataProviderDefinitions(hostsProvider().withSpecialTreatmentForResource(TestResourceRef.HOST) { it.withMaxObservedVariantsForMetrics(TestMetricRef.CPU) }) }
        var adapter = configuredAdapter(pack(), config)
        // Sets the collector to return h1 with the given CPU, runs a cycle and returns the
        // max-observed property.
        val maxAfter = { cpu: Double ->
            HostsCollector.collect = { resultOf(host("h1", cpu)) }
            adapter.cycle(config).of("h1").value("Uncategorized|max_observed_cpu_usage")
        }
        // A running maximum: 50 stays after 30, and 70 replaces it.
        assertEquals(50.0, maxAfter(50.0))
        assertEquals(50.0, maxAfter(30.0))
        assertEquals(70.0, maxAfter(70.0))
        // The maximum is saved under work/, in a file named from the instance id and the collector
        // class.
        assertTrue(File(adapterHome, "work/13_com.garterel.vrops.compiler.HostsCollector_max_observations.moar").isFile)
        // A new adapter stands for a restart; its maximum can only come from that file.
        adapter = configuredAdapter(pack(), config)
        // This cycle reports cpu_usage as the string "n/a" instead of a number.
        HostsCollector.collect = { resultOf(host("h1", 0.0).apply { removeMetric("cpu_usage"); addMetric(TestMetricRef.CPU.definition.toMetric("n/a")) }) }
        // Called directly so that neither success nor failure is asserted for this cycle; the next
        // assertion shows that 70 survived both the restart and the non-numeric value.
        adapter.onCollect(config, emptyList())
        assertEquals(70.0, maxAfter(60.0))
    }

    @Test
    fun `collection errors become adapter-instance events and a fatal error fails only a provider without resources`() {
        writeProperties()
        val config = instanceConfig(resourceId = 14)
        val adapter = configuredAdapter(testPack().withDataProviderDefinitions(hostsProvider()), config)
        // One error of each severity, alongside a real host.
        HostsCollector.collect = { resultOf(host("h1", 1.0)).apply { addErrors(listOf(error(ExUnoErrorSeverity.STANDARD, "slow"), error(ExUnoErrorSeverity.CRITICAL, "slower"), error(ExUnoErrorSeverity.FATAL, "lost"))) } }
        val instance = adapter.cycle(config).of("Test Instance")
        assertEquals(listOf("Timeout: slow", "Timeout: slower", "Timeout: lost"), instance.messages())
        // STANDARD, CRITICAL and FATAL map to INFO, WARNING and CRITICAL system-degradation
        // events. Because a host was collected, the FATAL error does not fail the cycle.
        assertEquals(listOf("INFO", "WARNING", "CRITICAL").map { "SYSTEM_DEGRADATION ALERT_CRITICALITY_LEVEL_$it" }, instance.events.map { it.toString().substringBefore(" at ") })

        // No resources and a FATAL error: this is the case that fails the cycle.
        HostsCollector.collect = { resultOf().apply { addErrors(listOf(ExUnoCollectionSessionError("timeout", "Timeout", ExUnoErrorSeverity.FATAL, "no answer from server for user", "Check the network", "trace"))) } }
        // The expected text shows "server" rewritten as "Server", "user" as "User Name", and the
        // recommendation appended after the message.
        assertEquals("Unable to successfully collect. no answer from Server for User Name Check the network", adapter.failure(config))
    }

    @Test
    fun `collapsed child resources hand their metrics and prefixed events to the parent`() {
        writeProperties()
        val config = instanceConfig(resourceId = 15)
        val adapter = configuredAdapter(testPack().withDataProviderDefinitions(hostsProvider()
            .withSpecialTreatmentForResource(TestResourceRef.HOST) { it.collapseMetricsFromResource(TestResourceRef.DISK) }), config)
        // sda carries a Host Down event with the message "full".
        val sda = ExUnoResource(disk("sda", 40.0)).apply { addEvents(listOf(hostDown("full"))) }
        // Kind raid_disk is not the collapsed DISK kind, so r0 is sent as its own resource.
        val raid = ExUnoResource("raid_disk", "RAID Disk", "r0", listOf(TestMetricRef.DISK_USED.definition.toMetric(10.0)), emptyList())
        HostsCollector.collect = { resultOf(host("h1", 1.0), sda, raid, links = listOf(host("h1", 1.0) to sda)) }

        val sent = adapter.cycle(config)
        // The collapsed sda is no longer sent as a resource.
        assertEquals(setOf("Test Instance", "h1", "r0"), sent.names())
        assertEquals(10.0, sent.of("r0").value("Uncategorized|used_percent"))
        val h1 = sent.of("h1")
        // A collapsed metric key is prefixed with the child's kind and name, as in
        // "test_pack_test_hosts_disk:sda|Uncategorized|used_percent".
        assertEquals(40.0, h1.value("test_pack_test_hosts_disk:sda|Uncategorized|used_percent"))
        // The child's event gains the pack's disk title in front of its own, and "sda: " in front
        // of its message.
        assertEquals(listOf("Test Pack Disk Host Down: sda: full\nRecommendation: Restart the host"), h1.messages())
    }

    @Test
    fun `adapter properties set the limits, switch optional providers and resources off and reach the collector`() {
        val config = instanceConfig(resourceId = 16)
        // Disk retrieval can be switched off, port is read from the properties file and also
        // accepts the old name "old_port", and the services provider can be disabled.
        val pack = testPack().withDataProviderDefinitions(
            hostsProvider().withUserConfigurableRetrievalOf(TestResourceRef.DISK).withFieldsInPropertiesFile(TestParameterRef.PORT)
                .withDeprecatedFieldsInPropertyFile(TestParameterRef.PORT, "old_port"),
            servicesProvider().withOptionalExecution())
        // Caps each collection at one event and one relationship, and sets the port.
        writeProperties("maximum_number_of_events_to_return_per_collection=1", "max_relationships_per_collection=1", "port=8443")
        val adapter = configuredAdapter(pack, config)
        val hosts = listOf(host("h1", 1.0, events = listOf(hostDown("a"))), host("h2", 2.0, events = listOf(hostDown("b"))))
        // Two hosts, each linked to sda and each carrying an event, so there is one more event and
        // one more relationship than the caps allow.
        HostsCollector.collect = { resultOf(*hosts.toTypedArray(), disk("sda", 1.0), links = hosts.map { it to disk("sda", 1.0) }) }
        var servicesCollected = 0
        ServicesCollector.collect = { servicesCollected++; resultOf(service("web", "h1")) }

        val limited = adapter.cycle(config)
        assertEquals(setOf("Test Instance", "h1", "h2", "sda", "web"), limited.names())
        assertEquals(1, limited.resources.sumOf { it.events.size })
        assertEquals(1, limited.relationships.size)
        // The port from the properties file reaches the collector's connection info.
        assertEquals("8443", HostsCollector.lastConnectionInfo!!.get("port"))

        // Rewritten between cycles and applied on the next one. The services provider and the disk
        // kind are switched off, the deprecated "old_port" sets the port, and the caps are no
        // longer written.
        writeProperties("test_services_data_provider_enabled=FALSE", "test_pack_test_hosts_disk.enabled=false", "old_port=9443")
        val switchedOff = adapter.cycle(config)
        // Resources sent earlier may come back marked not existing, so only the existing ones are
        // compared.
        assertEquals(setOf("Test Instance", "h1", "h2"), switchedOff.names().filterNot { name -> switchedOff.of(name).isNotExisting }.toSet())
        // Without the event cap, both host events are sent.
        assertEquals(2, switchedOff.resources.sumOf { it.events.size })
        assertEquals("9443", HostsCollector.lastConnectionInfo!!.get("port"))
        // The second cycle never called the services collector.
        assertEquals(1, servicesCollected)
    }

    /**
     * Makes the resource switchable through a "<kind>.enabled" property, as the disk switch in the
     * limits test uses.
     */
    private fun DataProviderDefinition.withUserConfigurableRetrievalOf(resource: TestResourceRef) =
        withSpecialTreatmentForResource(resource) { it.withUserConfigurableRetrieval() }

    @Test
    fun `one failing provider leaves the other provider data and all failing give the built message`() {
        writeProperties()
        val config = instanceConfig(resourceId = 17)
        val adapter = configuredAdapter(testPack().withDataProviderDefinitions(hostsProvider(), servicesProvider()), config)
        HostsCollector.collect = { throw IllegalStateException("server refused user") }
        ServicesCollector.collect = { resultOf(service("web", "h1")) }
        // The services provider's data is still sent while the hosts provider throws.
        assertEquals(setOf("Test Instance", "web"), adapter.cycle(config).names())

        ServicesCollector.collect = { throw IllegalStateException("no server") }
        // When every provider fails, the message counts the providers and joins their rewritten
        // messages.
        assertEquals("Unable to successfully collect from 2 data providers. Server refused User Name no Server", adapter.failure(config))
    }

    @Test
    fun `a resource that disappears goes through the not-existing logic`() {
        writeProperties()
        val config = instanceConfig(resourceId = 18)
        val checked = mutableListOf<Pair<String, Boolean>>()
        // Records each resource the logic is asked about and whether it is in the latest keys. It
        // marks a resource as not existing only when it was present before and is absent now; the
        // fourth argument is ignored.
        val adapter = configuredAdapter(testPack().withDataProviderDefinitions(hostsProvider()).withResourceNotExistingLogic { resource, previous, latest, _ ->
            checked += resource.resourceName to latest.contains(resource.resourceKey)
            if (previous.contains(resource.resourceKey) && !latest.contains(resource.resourceKey)) resource.setNotExisting()
        }, config)
        HostsCollector.collect = { resultOf(host("h1", 1.0), host("h2", 2.0)) }
        adapter.cycle(config)
        // Nothing was monitored before the first cycle, so the logic received no resources.
        assertEquals(emptyList<Any>(), checked, "nothing was monitored before the first cycle")

        HostsCollector.collect = { resultOf(host("h1", 1.0)) }
        val sent = adapter.cycle(config)
        // h2 is still checked although the collector no longer returns it.
        assertEquals(setOf("h1" to true, "h2" to false), checked.toSet(), "the adapter instance is never checked")
        assertTrue(sent.of("h2").isNotExisting)
        assertFalse(sent.of("h1").isNotExisting)
    }

    @Test
    fun `resource limiting marks the resources outside the top N`() {
        writeProperties()
        val config = instanceConfig(resourceId = 19)
        val adapter = configuredAdapter(testPack().withDataProviderDefinitions(hostsProvider().withSpecialTreatmentForResource(TestResourceRef.HOST) {
            // Sorts hosts by CPU in descending order: h2 30, h3 20, h1 10, h4 5.
            it.withResourceLimiter(emptyList()) { _, _, _ -> ResourceDefinition.ResourceLimiterDefinition(2, 3, TestMetricRef.CPU, SortType.DESCENDING) }
        }), config)
        HostsCollector.collect = { resultOf(host("h1", 10.0), host("h2", 30.0), host("h3", 20.0), host("h4", 5.0)) }
        val sent = adapter.cycle(config)
        // h4, the lowest, is not sent at all.
        assertEquals(setOf("Test Instance", "h1", "h2", "h3"), sent.names())
        // The top 2, h2 and h3, carry no status.
        assertEquals(listOf(null, null), listOf(sent.of("h2").status, sent.of("h3").status))
        // h1, the next after the top 2, is sent but flagged as receiving no data.
        assertEquals(ResourceStatusEnum.RESOURCE_STATUS_NO_DATA_RECEIVING, sent.of("h1").status)
        assertEquals("The test_pack_test_hosts_host is outside of the top 2 resources and will not be updated.", sent.of("h1").statusMessage)
    }

    @Test
    fun `resource-based licensing reports the licensable resource count on the adapter instance`() {
        writeProperties()
        val config = instanceConfig(resourceId = 20)
        val pack = testPack().withDataProviderDefinitions(hostsProvider(), servicesProvider()).withLicensing(LicensingConfiguration(
            "key", ModuleType.APPLICATION, ResourceBasedLicensing(TestResourceRef.HOST, TestResourceRef.SERVICE), Suite.ADVANCED))
        val adapter = configuredAdapter(pack, config)
        // Only HOST and SERVICE are licensed: two hosts plus one service give 3, and the disk is
        // not counted.
        HostsCollector.collect = { resultOf(host("h1", 1.0), host("h2", 1.0), disk("sda", 1.0)) }
        ServicesCollector.collect = { resultOf(service("web", "h1")) }
        assertEquals(3.0, adapter.cycle(config).of("Test Instance").value("Details|licensable_resource_count"))
    }
}

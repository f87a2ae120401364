/*
 * Runs test connection through the adapter's test entry point with the hosts collector's test hook
 * stubbed, and checks how failed results turn into the TestException message. Provider properties
 * and the credential kind decide whether the hosts provider is tested at all, and vsphere_client
 * credentials add a separate login check. The collector hooks are shared state, so each test sets
 * its own before calling test().
 */
package com.garterel.vrops.compiler.execution

import com.garterel.exuno.common.ExUnoErrorSeverity
import com.garterel.exuno.result.ExUnoTestConnectionResult
import com.garterel.exuno.result.ExUnoTestResult
import com.garterel.exuno.result.ITestConnectionResult
import com.garterel.exuno.result.ITestResult
import com.garterel.vrops.compiler.*
import com.integrien.alive.common.adapter3.AdapterConfig
import com.integrien.alive.common.adapter3.TestParam
import com.integrien.alive.common.adapter3.config.ResourceConfig
import com.vmware.tvs.vrealize.adapter.core.test.TestException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertDoesNotThrow
import org.junit.jupiter.api.assertThrows
import java.io.File

/** Test connection through [UnlicensedManagementPackExecutor.onTest] as the host calls it. */
class AdapterTesterTest {
    /** Configures a new adapter, as the host does before a test, and runs the test. */
    private fun test(config: ResourceConfig = instanceConfig()) =
        configuredAdapter(testPack().withDataProviderDefinitions(hostsProvider().withOptionalExecution(), servicesProvider()), config)
            .onTest(TestParam(AdapterConfig(config)))
    /**
     * Every later test call returns these results until the hook is set again.
     */
    private fun failWith(vararg results: ITestResult) { HostsCollector.testConnection = { ExUnoTestConnectionResult(results.toList()) } }
    /**
     * Returns the TestException message; any other exception type fails the assertion.
     */
    private fun failure(config: ResourceConfig = instanceConfig()) = assertThrows<TestException> { test(config) }.message

    @Test
    fun `a failing data provider fails the test with its critical results, recommendation and field labels`() {
        writeProperties()
        failWith(ExUnoTestResult("Login", ExUnoErrorSeverity.CRITICAL, false, "user admin rejected by server", "Check the password"))
        // The message quotes the test name, replaces words matching field keys with their labels
        // (user becomes User Name, server becomes Server, password becomes Password) and appends
        // the recommendation, ending each part with a period.
        assertEquals("\"Login\" Test Result: User Name admin rejected by Server. Check the Password.", failure())

        // An empty result list passes.
        HostsCollector.testConnection = { ExUnoTestConnectionResult(emptyList()) }
        assertDoesNotThrow { test() }
    }

    @Test
    fun `only failed critical or fatal results make the message`() {
        writeProperties()
        failWith(
            ExUnoTestResult("Ping", ExUnoErrorSeverity.STANDARD, false, "slow", "ignored"),
            ExUnoTestResult("Port", ExUnoErrorSeverity.FATAL, false, "closed port.", null),
            ExUnoTestResult("Auth", ExUnoErrorSeverity.CRITICAL, true, "fine", null),
            ExUnoTestResult("Version", ExUnoErrorSeverity.CRITICAL, false, "too old", "Upgrade."))
        // STANDARD and passed results are left out; "closed port." keeps a single period, a null
        // recommendation adds nothing, and "too old" gains a period before "Upgrade.".
        assertEquals("\"Port\" Test Result: closed Port. \"Version\" Test Result: too old. Upgrade.", failure())

        HostsCollector.testConnection = {
            object : ITestConnectionResult {
                override fun passed() = false
                override fun getTestResults(): List<ITestResult> = listOf(ExUnoTestResult("Ping", ExUnoErrorSeverity.STANDARD, false, "slow", null))
            }
        }
        // When the result reports failure but no result qualifies, this generic message is used
        // instead.
        assertEquals("Test connection failed. Please check the logs.", failure())
    }

    @Test
    fun `a data provider that is disabled or has another credential type is not tested`() {
        // This hook would fail, so a test that completes shows the provider was skipped.
        failWith(ExUnoTestResult("Login", ExUnoErrorSeverity.FATAL, false, "denied", null))
        writeProperties("test_hosts_data_provider_enabled=false")
        assertDoesNotThrow { test() }

        writeProperties()
        assertDoesNotThrow { test(instanceConfig(credentialKind = "other_credentials")) }
        // With the default credential kind the same hook still fails, confirming the skip above
        // came from the credential kind.
        assertThrows<TestException> { test() }
    }

    @Test
    fun `blank vSphere fields are tolerated, other vSphere failures fail the test`() {
        writeProperties()
        HostsCollector.testConnection = { ExUnoTestConnectionResult(emptyList()) }
        // The file named by vsphere.inventory holds the login this test treats as valid: pw is
        // accepted and wrong is refused.
        val inventory = File(adapterHome, "vcenter.properties").apply { writeText("user=vc\npassword=pw\n") }
        System.setProperty("vsphere.inventory", inventory.path)
        fun vSphere(host: String, user: String, password: String) = instanceConfig(credentials = mapOf("user" to "admin", "password" to "secret",
            "vsphere_client_host" to host, "vsphere_client_user" to user, "vsphere_client_password" to password))

        // A blank password passes instead of failing the login.
        assertDoesNotThrow { test(vSphere("localhost", "vc", " ")) }
        assertDoesNotThrow { test(vSphere("localhost", "vc", "pw")) }
        val message = failure(vSphere("localhost", "vc", "wrong"))!!
        assertTrue(message.startsWith("Encountered an exception when attempting to connect to the vSphere SDK with message: Cannot complete login"), message)
    }
}

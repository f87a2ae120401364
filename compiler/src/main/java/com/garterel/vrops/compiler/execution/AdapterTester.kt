/*
 * Runs an adapter instance's connection test. Each configured data provider that the instance's
 * settings enable is connected and tested in turn. The first failing provider raises a
 * TestException whose message lists its failed critical or fatal checks. Once every provider has
 * passed or been skipped, a vSphere client is built from the same settings to see whether it can
 * connect. constructErrorMessage and the two private extensions only shape the failure text.
 */
package com.garterel.vrops.compiler.execution

import com.garterel.exuno.DataProvider
import com.garterel.exuno.request.ConnectionInfo
import com.garterel.exuno.result.ITestConnectionResult
import com.garterel.exuno.result.ITestResult
import com.garterel.vrops.compiler.execution.configuration.IDataProviderConfiguration
import com.garterel.vrops.compiler.execution.configuration.collection.VSphereClientConfiguration
import com.integrien.alive.common.adapter3.Logger
import com.integrien.alive.common.adapter3.TestParam
import com.vmware.tvs.vrealize.adapter.core.test.TestException
import com.vmware.tvs.vrealize.adapter.core.test.Tester
import com.vmware.vrops.logging.AdapterLoggerFactory

class AdapterTester
internal constructor(
        private val adapterLoggerFactory: AdapterLoggerFactory,
        private val dataProviderConfigurations: Collection<IDataProviderConfiguration>
) : Tester
{
    // Taken from the injected factory, so this tester logs through the same factory it later
    // passes to the vSphere client.
    private val logger = adapterLoggerFactory.getLogger(javaClass)

    override fun test(testParam: TestParam)
    {
        val adapterInstanceResourceConfig = testParam.adapterConfig.adapterInstResource

        // Providers are tested in collection order; a throw inside this loop ends the whole test,
        // so later providers and the vSphere check never run.
        dataProviderConfigurations.forEach { toTest ->
            val collect = toTest.shouldCollectDataProvider(adapterInstanceResourceConfig)

            if (!collect)
            {
                logger.debug("Determined that we should not collect from ${toTest.dataCollectorDefRef.type}. If this is in error, enable it in the properties  file and verify that you are using the appropriate credential type.")
                // Skips only this provider; the loop continues with the next one.
                return@forEach
            }

            val connectionInfo = toTest.getConnectionInfo(adapterInstanceResourceConfig, 0)

            // A fresh data provider is built for each test from the resource settings and
            // connection info.
            val testResult = toTest.getDataProvider(adapterInstanceResourceConfig, connectionInfo).testConnection()

            logger.info("$testResult")

            if (testResult.passed()) return@forEach

            // Only providers that failed reach this point.
            throw TestException(constructErrorMessage(toTest, testResult))
        }

        try
        {
            // The returned client is discarded; the call serves only to find out whether building
            // a client throws.
            VSphereClientConfiguration.getClient(VSphereClientConfiguration.VSphereClientFactory(), adapterLoggerFactory, adapterInstanceResourceConfig)
        }
        catch (e: VSphereClientConfiguration.Exception)
        {
            // Blank vSphere fields are tolerated; any other failure fails the test.
            if (e.message.equals("One (or more) of the required fields was blank", ignoreCase = true)) return

            throw TestException("Encountered an exception when attempting to connect to the vSphere SDK with message: ${e.message}", e)
        }
    }

    private fun constructErrorMessage(
        dataProviderConfiguration: IDataProviderConfiguration,
        result: ITestConnectionResult
    ): String {
        val testResults        = result.testResults
        // Non-critical failures are left out, so a result that failed only on minor checks falls
        // back to the generic message.
        val failedCriticalTests = testResults.filter { (it.isCritical || it.isFatal) && it.failed() }

        val errorMessage = if (failedCriticalTests.isEmpty())
        {
            "Test connection failed. Please check the logs."
        }
        else
        {
            // Several failed tests are joined with single spaces; for example typeLabel Auth,
            // message "Bad password", recommendation "Check credentials" gives "Auth" Test Result:
            // Bad password. Check credentials.
            failedCriticalTests.joinToString(separator = " ") { failedTest ->
                "\"${failedTest.typeLabel}\" Test Result: ${failedTest.message.addPeriodIfNecessary()}" +
                    failedTest.displayRecommendation()
            }
        }
        // The provider configuration decides the final wording around the joined text.
        return dataProviderConfiguration.formatErrorMessage(errorMessage)
    }

    // "Done" becomes "Done." while "Done." is unchanged; an empty string becomes ".".
    private fun String.addPeriodIfNecessary() = if (endsWith(".")) this else "$this."
    // With no recommendation it yields an empty string, so nothing is appended after the message.
    private fun ITestResult.displayRecommendation() =
        if (hasRecommendation()) " $recommendation".addPeriodIfNecessary() else ""
}

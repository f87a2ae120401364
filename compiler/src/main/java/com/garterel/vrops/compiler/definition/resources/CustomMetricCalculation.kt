/*
 * Pairs a metric definition with a caller-supplied function that computes that metric's value for
 * one resource during collection. The lazy metricConfiguration points back to this calculation and
 * applies the optional manipulation function once, so ResourceDefinition.withCustomMetrics can
 * store it like any other metric. calculate wraps the collection inputs in
 * ReadOnlyCollectionObjects and runs the function with a logger. It logs the result at debug level
 * and converts a String, Boolean or Number into an ExUnoMetric through the definition. Any other
 * result, including null, yields no metric.
 */
package com.garterel.vrops.compiler.definition.resources

import com.garterel.exuno.definition.IMetricDefinition
import com.garterel.exuno.result.ExUnoCollectionResult
import com.garterel.exuno.result.ExUnoMetric
import com.garterel.exuno.result.ExUnoResource
import com.garterel.exuno.result.ICollectionResult
import com.garterel.exuno.result.IResource
import com.garterel.vrops.compiler.execution.IReadOnlyCounterMetricCache
import com.garterel.vrops.compiler.execution.configuration.resources.MetricConfiguration
import com.integrien.alive.common.adapter3.Logger
import com.vmware.vim25.ObjectContent
import com.vmware.vrops.logging.AdapterLoggerFactory

class CustomMetricCalculation(
        val metricDefinition: IMetricDefinition,
        private val valueCalculationFunction: (logger: Logger, readOnlyCollectionObjects: ReadOnlyCollectionObjects) -> Any?,
        private val metricConfigurationManipulationFunction: (metricConfiguration: MetricConfiguration) -> Unit = {}) {

    // Adapts the older four-argument function to the ReadOnlyCollectionObjects form. It casts the
    // resource and collection result to the concrete ExUnoResource and ExUnoCollectionResult types
    // that function expects, so other implementations throw ClassCastException when the lambda
    // runs.
    @Deprecated("This constructor will be removed in v3.0.0; please update to the newer variant whose valueCalculationFunction has a far safer signature.")
    constructor(
            metricDefinition: IMetricDefinition,
            valueCalculationFunction: (logger: Logger, thisResource: ExUnoResource, collectionResult: ExUnoCollectionResult, vSphereClientResults: Map<String, List<ObjectContent>>) -> Any?,
            metricConfigurationManipulationFunction: (metricConfiguration: MetricConfiguration) -> Unit = {}
    ) : this(
            metricDefinition,
            { logger: Logger, readOnlyCollectionObjects: ReadOnlyCollectionObjects ->
                valueCalculationFunction(
                        logger,
                        readOnlyCollectionObjects.thisResource as ExUnoResource,
                        readOnlyCollectionObjects.collectionResult as ExUnoCollectionResult,
                        readOnlyCollectionObjects.vSphereClientResults
                )
            },
            metricConfigurationManipulationFunction
    )

    // Built on first access and reused afterwards. The back-reference and the manipulation
    // function therefore run once per instance, and every reader gets the same configuration
    // object.
    internal val metricConfiguration by lazy {
        MetricConfiguration(metricDefinition).also {
            it.customMetricCalculation = this
            metricConfigurationManipulationFunction(it)
        }
    }

    internal fun calculate(
            adapterLoggerFactory: AdapterLoggerFactory,
            thisResource: IResource,
            collectionResult: ICollectionResult,
            vSphereClientResults: Map<String, List<ObjectContent>>,
            counterMetricCache: IReadOnlyCounterMetricCache
    ): ExUnoMetric? {
        // The logger is obtained for this class, not per metric; the debug line below names the
        // metric type and resource instead.
        val logger = adapterLoggerFactory.getLogger(this::class.java)
        val value = valueCalculationFunction(logger, ReadOnlyCollectionObjects(thisResource, collectionResult, vSphereClientResults, counterMetricCache))
        logger.debug("The value for custom metric with type ${metricDefinition.type} for resource ${thisResource.uniqueId} was: ${value ?: "null"}")

        // The three types do not overlap, so branch order does not change the result. For example,
        // an Int 5 takes the Number branch, while a List or null falls to else and returns null.
        return when (value) {
            is String -> metricDefinition.toMetric(value)
            is Boolean -> metricDefinition.toMetric(value)
            is Number -> metricDefinition.toMetric(value)
            else -> null
        }
    }
}

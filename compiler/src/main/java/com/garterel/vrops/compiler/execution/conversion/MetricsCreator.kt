package com.garterel.vrops.compiler.execution.conversion

import com.garterel.exuno.common.ExUnoDataType
import com.garterel.exuno.extensions.timeseries.ExUnoTimeSeriesMetric
import com.garterel.exuno.extensions.timeseries.datapoint.IDataPoint
import com.garterel.exuno.result.IMetric
import com.garterel.exuno.result.IResource
import com.garterel.vrops.compiler.EX_UNO_VERSION
import com.garterel.vrops.compiler.isExUnoTimeSeriesMetric
import com.garterel.vrops.compiler.execution.CounterMetricCache
import com.integrien.alive.common.adapter3.Logger
import com.integrien.alive.common.adapter3.MetricData
import com.integrien.alive.common.adapter3.MetricKey
import com.integrien.alive.common.adapter3.ResourceKey
import com.integrien.alive.common.adapter3.config.ResourceConfig
import com.vmware.vrops.logging.AdapterLoggerFactory
import java.math.BigInteger

internal class MetricsCreator(adapterLoggerFactory: AdapterLoggerFactory,
                              val adapterInstanceResourceConfig: ResourceConfig,
                              private val metricKeysCreator: IMetricKeysCreator) : IMetricsCreator {
    private val logger = adapterLoggerFactory.getLogger(javaClass)

    override fun convert(iResource: IResource, resourceKey: ResourceKey, counterMetricCache: CounterMetricCache?): List<MetricData> {
        logger.trace("Creating MetricData instances for Resource $resourceKey and iResource ${iResource.name}")
        // Only non-key metrics become MetricData, and values that are infinite or NaN are dropped,
        // while null values are kept.
        return iResource.nonKeys.flatMap { metric ->
            convert(iResource, metric, counterMetricCache).filter { metricData ->
                // Skip infinite and NaN values.
                metricData.value == null || (!metricData.value.isInfinite() && !metricData.value.isNaN())
            }
        }
    }

    private fun convert(iResource: IResource, iMetric: IMetric, counterMetricCache: CounterMetricCache?): List<MetricData> {
        val metricKey = metricKeysCreator.getMetricKey(iResource, iMetric)
        logger.trace("created metric key $metricKey")

        if(iMetric.isExUnoTimeSeriesMetric()) {

            // Counters need one ordered value per collection, so counter time series yield nothing
            // rather than a wrong rate.
            if(iMetric.dataType == ExUnoDataType.COUNTER) {
                logger.warn("Counter Metric Cache relies on ordered time-based metrics from previous collections. Time series metrics are not currently handled so ${iMetric.type} cannot return.")
                return emptyList()
            }

            try {
                // A metric tagged as time series that is not an ExUnoTimeSeriesMetric throws here,
                // is logged and falls through to the empty result.
                return (iMetric as ExUnoTimeSeriesMetric<Any>).dataPoints.mapNotNull { dataPoint ->
                    convertDataPointForDataType(dataPoint, metricKey)
                }
            } catch (e: ClassCastException) {
                logger.debug("Could not create TimeSeries metric for ${iMetric.type}. TimeSeries tag given to non-timeseries metric. IMetric.javaClass is ${iMetric.javaClass}.")
            }
        } else {
            return listOfNotNull(convertMetricForDataType(iMetric, iResource, counterMetricCache, metricKey))
        }

        return emptyList()
    }

    private fun convertDataPointForDataType(it: IDataPoint<Any>, metricKey: MetricKey) = when (it.type()) {
        ExUnoDataType.INTEGER, ExUnoDataType.FLOAT -> // Numeric values are reported as doubles.
            MetricData(metricKey, it.timestamp.time, it.value.toString().toDouble())
        ExUnoDataType.STRING, ExUnoDataType.BOOLEAN ->
            MetricData(metricKey, it.timestamp.time, it.value.toString())
        else -> null
    }

    private fun convertMetricForDataType(iMetric: IMetric, iResource: IResource, counterMetricCache: CounterMetricCache?, metricKey: MetricKey) = when (iMetric.dataType) {
        ExUnoDataType.INTEGER, ExUnoDataType.FLOAT -> // Numeric values are reported as doubles.
            MetricData(metricKey, iMetric.timestamp.time, iMetric.numberValue.toDouble())
        ExUnoDataType.STRING, ExUnoDataType.BOOLEAN ->
            MetricData(metricKey, iMetric.timestamp.time, iMetric.stringValue)
        ExUnoDataType.COUNTER -> {
            // A null value met during the rate calculation becomes a missing metric rather than a
            // failed resource.
            try {
                getCounterMetric(counterMetricCache, iResource, iMetric, metricKey)
            } catch (e: NullPointerException) {
                null
            }
        }
        else -> {
            // ENUM and DELIMITED_STRING are checked only when the running library version is new
            // enough, and both are reported as strings; other types are dropped.
            if(EX_UNO_VERSION.atLeast(5, 3, 0) && iMetric.dataType == ExUnoDataType.ENUM) {
                MetricData(metricKey, iMetric.timestamp.time, iMetric.stringValue)
            } else if (EX_UNO_VERSION.atLeast(6,0,0) && iMetric.dataType == ExUnoDataType.DELIMITED_STRING){
                MetricData(metricKey, iMetric.timestamp.time, iMetric.stringValue)
            } else {
                null
            }
        }
    }

    /**
     * Returns the calculated per second rate of change between the previous and current
     * metric value for a Resource on a given collection.
     *
     * @param counterMetricCache the cache holding the previously collected values, or null to skip the calculation.
     * @param iResource  the current Resource having a [com.garterel.exuno.common.ExUnoDataType.COUNTER]
     * metric calculated. The iResource is used as a key in the [counterMetricCache].
     * @param metric the current [IMetric] that needs to have a difference value calculated.
     * @param key    the [MetricKey] to use to uniquely identify the [MetricData].
     * @return the calculated rate of change from the previous value to the current value,
     * or null if the metric is the first of its type collected or no rate can be calculated.
     */
    private fun getCounterMetric(counterMetricCache: CounterMetricCache?, iResource: IResource, metric: IMetric, key: MetricKey): MetricData? {
        if (counterMetricCache == null) return null

        val lastMetric = counterMetricCache.getLastValue(iResource,metric)
        // The current value is stored before any check below, so even a skipped sample becomes the
        // baseline for the next collection.
        counterMetricCache.setLastValue(iResource,metric)


        // The first value collected for a metric only seeds the cache and produces no data.
        if (lastMetric == null) return null
        val logMessagePrefix = "Counter metric calculation for [" + metric.type + "] on " + iResource.uniqueId
        /*
     * If the timestamps for the last value and the current value are the
     * same, then return.
     */
        if (metric.timestamp.time == lastMetric.timestamp.time) {
            logger.debug("$logMessagePrefix - the current and previous timestamps were the same; not recalculating.")
            return null
        }
        val currentValue = metric.numberValue
        val lastValue = lastMetric.numberValue
        if (currentValue == null || lastValue == null) {
            return null
        }
        // Values of different numeric classes are not compared, because the subtraction below
        // assumes both share one type.
        if (currentValue::class.java.simpleName != lastValue::class.java.simpleName) {
            logger.debug(
                    "$logMessagePrefix - Not calculating value because the current value's data type, " + currentValue::class.java.simpleName + ", is not the same as " + "the previous value's data type, " + lastValue::class.java.simpleName + ".")
            return null
        }

        val difference = if (currentValue is BigInteger) {
            // This assumes our previous metric is the same type
            (lastValue as? BigInteger)?.let {
                currentValue.subtract(lastValue).toDouble()
            }
        } else {
            // This assumes our previous metric is the same type
            (currentValue.toLong() - lastValue.toLong()).toDouble()
        } ?: return null

        // Ignore differences less than zero.
        if (difference < 0.0) {
            return null
        }

        /*
     * To find the per second rate of change, we need to find a delta T.
     */
        val deltaT = (metric.timestamp.time - lastMetric.timestamp.time) / MILLISECONDS_PER_SECOND

        // Rate per second, e.g. a difference of 500 over 10,000 ms gives 50.0.
        return MetricData(key, metric.timestamp.time, difference / deltaT)
    }

    companion object {
        private const val MILLISECONDS_PER_SECOND = 1000.0
    }
}

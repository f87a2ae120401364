// Stand-in for ExUno (the maker's data-collection library): a metric carrying a series of timed values.
package com.garterel.exuno.extensions.timeseries

import com.garterel.exuno.common.ExUnoCategory
import com.garterel.exuno.common.ExUnoDataType
import com.garterel.exuno.common.ExUnoMetricClass
import com.garterel.exuno.common.ExUnoUnit
import com.garterel.exuno.extensions.timeseries.datapoint.IDataPoint
import com.garterel.exuno.result.ExUnoMetric
import com.garterel.exuno.result.IMetric
import java.util.Date

/**
 * A metric whose values are [dataPoints]. As a plain metric its value and timestamp are those of
 * the last data point (or null and now when there is none).
 *
 * Copy another metric with `ExUnoTimeSeriesMetric(metric)` (the companion `invoke`).
 */
class ExUnoTimeSeriesMetric<T>(
    key: String,
    name: String,
    dataType: ExUnoDataType,
    dataPoints: List<IDataPoint<T>>,
    metricClass: ExUnoMetricClass = ExUnoMetricClass.METRIC,
    units: ExUnoUnit = ExUnoUnit.NONE,
    category: ExUnoCategory? = ExUnoCategory.UNCATEGORIZED,
    tags: Set<String> = emptySet()
) : ExUnoMetric(
    key,
    name,
    dataPoints.lastOrNull()?.value,
    metricClass,
    units,
    category,
    dataPoints.lastOrNull()?.timestamp ?: Date(),
    tags,
    dataType
) {

    val dataPoints: List<IDataPoint<T>> = dataPoints.toList()

    companion object {
        /**
         * Copy of [metric] keeping its type, label, data type, class, units, category, tags and,
         * for a time series metric, its data points.
         */
        @Suppress("UNCHECKED_CAST")
        operator fun invoke(metric: IMetric): ExUnoTimeSeriesMetric<Any?> = ExUnoTimeSeriesMetric(
            metric.type,
            metric.typeLabel,
            metric.dataType,
            ((metric as? ExUnoTimeSeriesMetric<*>)?.dataPoints ?: emptyList()) as List<IDataPoint<Any?>>,
            metric.metricClass,
            metric.units,
            metric.category,
            (metric as? ExUnoMetric)?.tags ?: emptySet()
        )
    }
}

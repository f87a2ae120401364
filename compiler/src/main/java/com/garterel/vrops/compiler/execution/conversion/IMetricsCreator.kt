/*
 * Contract for converting a result resource's metrics into MetricData under a given resource key,
 * with a counter metric cache that callers may pass as null.
 */
package com.garterel.vrops.compiler.execution.conversion

import com.garterel.exuno.result.IResource
import com.garterel.vrops.compiler.execution.CounterMetricCache
import com.integrien.alive.common.adapter3.MetricData
import com.integrien.alive.common.adapter3.ResourceKey

interface IMetricsCreator {

    fun convert(iResource: IResource, resourceKey: ResourceKey, counterMetricCache: CounterMetricCache?): List<MetricData>
}

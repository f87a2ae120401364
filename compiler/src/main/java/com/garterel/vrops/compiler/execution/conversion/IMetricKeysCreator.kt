/*
 * Contract for building the MetricKey of one metric, given the result resource that holds it.
 */
package com.garterel.vrops.compiler.execution.conversion

import com.garterel.exuno.result.IMetric
import com.garterel.exuno.result.IResource
import com.integrien.alive.common.adapter3.MetricKey

interface IMetricKeysCreator {

    fun getMetricKey(iResource: IResource, iMetric: IMetric): MetricKey
}

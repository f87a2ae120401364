/*
 * Read-only view of the counter metric cache, letting callers look up stored metrics without
 * changing them.
 */
package com.garterel.vrops.compiler.execution

import com.garterel.exuno.result.IMetric
import com.garterel.exuno.result.IResource

interface IReadOnlyCounterMetricCache
{
    fun getLastValue(iResource: IResource, iMetric: IMetric): IMetric?
}

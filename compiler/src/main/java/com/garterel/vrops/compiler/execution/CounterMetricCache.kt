package com.garterel.vrops.compiler.execution

import com.garterel.exuno.result.IMetric
import com.garterel.exuno.result.IResource
import java.util.Calendar

/**
 * Cache for metrics that are a Counter.
 */
class CounterMetricCache : IReadOnlyCounterMetricCache
{
    // Keyed by resource unique id and metric type, so each pair holds only its latest metric.
    private val lastValues = mutableMapOf<String, IMetric>()

    override fun getLastValue(iResource: IResource, iMetric: IMetric) = lastValues[calculateKey(iResource, iMetric)]

    /**
     * Sets the metric and returns the previous one if one is found
     * @param iResource
     * @param iMetric
     */
    fun setLastValue(iResource: IResource, iMetric: IMetric) = lastValues.put(calculateKey(iResource, iMetric), iMetric)

    // Example: resource "r1" and metric type "cpu" give the key "r1::cpu".
    private fun calculateKey(iResource: IResource, iMetric: IMetric) = "${iResource.uniqueId}::${iMetric.type}"

    /**
     * Purges all values older then the given number of hours
     * @param hours
     */
    fun purgeOldValues(hours : Int)
    {
        try
        {
            // Keys are gathered first and removed afterwards, so the map is not changed while it
            // is being read.
            val oldValues = HashSet<String>()
            val cal       = Calendar.getInstance()

            // Example: with hours = 2 the cutoff is two hours before now; metrics stamped earlier
            // are removed.
            cal.add(Calendar.HOUR, -1 * hours)

            val cutoff = cal.time

            lastValues.filter { it.value.timestamp.before(cutoff) }.map { oldValues.add(it.key) }

            oldValues.forEach { lastValues.remove(it) }
        }
        catch (e: InterruptedException)
        {
            // Interruption is rethrown; every other exception is swallowed, leaving the cache as
            // it was at that point.
            throw e
        }
        catch(ignore : Exception)
        {

        }
    }
}

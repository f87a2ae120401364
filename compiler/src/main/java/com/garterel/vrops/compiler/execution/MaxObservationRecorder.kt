/*
 * Keeps, for each resource and metric, the largest value seen across collection runs, persisted as
 * a Java-serialized map (resource uniqueId to metric type to value string) in a file named from
 * the adapter resource id and collector class name. updateMaxObservedMetrics reads that file,
 * builds a new map by comparing the current result's metric values with the stored ones, and adds
 * a "max_observed_" metric to each processed resource. It then overwrites the file with the new
 * map. Read and write failures are logged at debug level: a failed read counts as no history, and
 * a failed write is skipped.
 */
package com.garterel.vrops.compiler.execution

import com.garterel.exuno.common.DefinitionNotFoundException
import com.garterel.exuno.definition.ICollectionResultDefinition
import com.garterel.exuno.definition.MetricDefinition
import com.garterel.exuno.result.ExUnoMetric
import com.garterel.exuno.result.ExUnoResource
import com.garterel.exuno.result.ICollectionResult
import com.integrien.alive.common.adapter3.Logger
import com.integrien.alive.common.adapter3.config.ResourceConfig
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/**
 * One instance serves one adapter instance and collector pair, because the cache file path is
 * fixed from both when the instance is constructed.
 */
class MaxObservationRecorder(
        adapterInstanceResourceConfig: ResourceConfig,
        dataCollectorClassName: String,
        private val collectionResultDefinition: ICollectionResultDefinition) {

    private val logger: Logger = ManagementPackConstants.adapterLoggerFactory(adapterInstanceResourceConfig).getLogger(this.javaClass)

    private val filePath: String = getFilePath(adapterInstanceResourceConfig, dataCollectorClassName)

    companion object {

        fun getFilePath(adapterInstanceResourceConfig: ResourceConfig, dataCollectorClassName: String): String {
            // Plain concatenation with no separator added, so for a work directory "/w/", resource
            // id 7 and collector "Coll" the path is "/w/7_Coll_max_observations.moar".
            return ManagementPackConstants.workDirectory() + adapterInstanceResourceConfig.resourceId + '_' + dataCollectorClassName + "_max_observations.moar"
        }
    }

    /**
     *
     * @param collectResult the result from the current run of the data collector
     * @param resourceToMetrics a map from the resource type to the metric type to record max observations for
     */
    fun updateMaxObservedMetrics(resourceToMetrics: Map<String, List<String>>, collectResult: ICollectionResult) {

        // Load Previous Observations
        val oldObservations = loadPreviousObservations(filePath)

        // Save New Observations
        val newObservations = recordCurrentMaxMetrics(resourceToMetrics, oldObservations, collectResult)
        // The file is rewritten on every call, even when no maximum changed.
        writeNewObservations(newObservations, filePath)
    }

    private fun recordCurrentMaxMetrics(metricsToCompare: Map<String, List<String>>, oldObservations: Map<String, Map<String, String>>?, newResult: ICollectionResult): Map<String, Map<String, String>> {

        // Any failure while building observations is logged as an error and yields the previous
        // observations, which are then written back to the file, so no recorded maximum is lost;
        // only InterruptedException propagates.
        return try {

            // This map is built only from resources in the current result and replaces the file,
            // so stored maxima for resources absent from this run are dropped.
            val newObservations = mutableMapOf<String, MutableMap<String, String>>()

            metricsToCompare.forEach { resourceTypeToMetricTypes ->
                newResult.getResourcesOfType(resourceTypeToMetricTypes.key).forEach { collectedResource ->
                    val resource = collectedResource as ExUnoResource
                    logger.debug("Processing max_observed metrics for resource [${resource.name}]")
                    // The inner map is created before any metric is processed, which is why the
                    // `!!` in the missing-metric branch cannot fail.
                    newObservations[resource.uniqueId] = mutableMapOf()

                    // only the metric with a higher value will be recorded
                    metricsToCompare.getValue(resourceTypeToMetricTypes.key).forEach { metricType ->

                        if (resource.hasMetric(metricType)) {

                            var valueToAdd: String? = null

                            when {
                                // With no history at all, the current value becomes the maximum.
                                oldObservations.isNullOrEmpty() -> {
                                    logger.debug("No previous observations - setting max observed value for metric [$metricType] = [${resource.getMetricStringValue(metricType)}].")
                                    newObservations[resource.uniqueId]?.put(metricType, resource.getMetricStringValue(metricType))
                                    valueToAdd = resource.getMetricStringValue(metricType)
                                }
                                // This branch also covers a resource whose uniqueId has no stored
                                // entry, because getOrDefault supplies an empty map.
                                oldObservations.getOrDefault(resource.uniqueId, mapOf()).containsKey(metricType).not() -> {
                                    logger.debug("Setting max observed value for metric [$metricType] = [${resource.getMetricStringValue(metricType)}].")
                                    newObservations[resource.uniqueId]?.put(metricType, resource.getMetricStringValue(metricType))
                                    valueToAdd = resource.getMetricStringValue(metricType)
                                }
                                else -> { // this isn't the first observation. We need to compare with stored values
                                    logger.debug("Comparing observation for metric [$metricType].")
                                    // The `!!` holds because the previous branch already ruled out
                                    // a missing resource entry or metric key.
                                    val previousObservedValue = oldObservations[resource.uniqueId]?.get(metricType)!!

                                    // Values are compared as floats, so "10" beats "9.5"
                                    // numerically; a stored or current value that is not a number
                                    // throws here and, via the catch below, discards every new
                                    // observation of this run.
                                    if (resource.getMetricStringValue(metricType).toFloat() > previousObservedValue.toFloat()) { // if the current value is greater than the previous max
                                        newObservations[resource.uniqueId]?.put(metricType, resource.getMetricStringValue(metricType))
                                        valueToAdd = resource.getMetricStringValue(metricType)
                                    } else {
                                        // The stored string is kept verbatim, so a stored "10.0"
                                        // is not rewritten as "10".
                                        newObservations[resource.uniqueId]?.put(metricType, previousObservedValue)
                                        valueToAdd = oldObservations[resource.uniqueId]?.get(metricType)
                                    }
                                }
                            }

                            addMaxObservedMetricToResource(resource, metricType, valueToAdd)

                        } else {
                            logger.debug("Resource [${resource.name}] does not have metric type [$metricType]. Not recording observation.")

                            // the resource no longer reports this metric; keep the previously recorded maximum
                            if (true == oldObservations?.get(resource.uniqueId)?.containsKey(metricType)) {
                                val valueToReAdd = oldObservations[resource.uniqueId]?.get(metricType)!!
                                newObservations[resource.uniqueId]!![metricType] = valueToReAdd
                                addMaxObservedMetricToResource(resource, metricType, valueToReAdd)
                            }
                        }
                    }
                }
            }

            newObservations

        } catch (e: java.lang.Exception) {
            when (e) {
                is java.lang.InterruptedException -> throw e
                else -> {
                    logger.error(e.message, e)
                    // Returning the old map means the write step restores the previous file
                    // contents.
                    oldObservations ?: emptyMap()
                }
            }
        }
    }

    /**
     * Adds the maximum as a metric on the resource itself. The value is skipped when it is null,
     * when no definition is found, or when it does not parse as the definition's data type.
     */
    private fun addMaxObservedMetricToResource(resource: ExUnoResource, observedMetricKind: String, metricValue: String?) {
        if (null == metricValue) {
            return
        }

        val metricDefinition: MetricDefinition = try {
            // Only NullPointerException and DefinitionNotFoundException are handled here. A
            // ClassCastException from this cast reaches the catch in recordCurrentMaxMetrics and
            // discards all new observations for the run.
            collectionResultDefinition.getMetricDefinition(resource.type, observedMetricKind) as MetricDefinition
        } catch (npe: java.lang.NullPointerException) {
            logger.debug(npe.message, npe)
            return
        } catch (dnfe: DefinitionNotFoundException) {
            logger.debug(dnfe.message, dnfe)
            return
        }

        val observedMetricValue: Number? = when {
            // The value is parsed according to the definition's data type. For example, "3.7" for
            // an integer metric gives null from toIntOrNull, so no max metric is added. Any other
            // data type also yields null.
            metricDefinition.dataType.isFloat() -> metricValue.toFloatOrNull()
            metricDefinition.dataType.isInteger() -> metricValue.toIntOrNull()
            else -> null
        }

        if (null != observedMetricValue) {
            // For metric type "cpu" the added key is "max_observed_cpu", and its label is built
            // from the definition's typeLabel.
            resource.addMetric(ExUnoMetric(
                    key = "max_observed_$observedMetricKind",
                    name = "Maximum Observed ${metricDefinition.typeLabel}",
                    value = observedMetricValue,
                    units = metricDefinition.units))
        }
    }

    /**
     * Returns an empty map when the file is missing, when the path is a directory, or when reading
     * or deserializing throws.
     */
    private fun loadPreviousObservations(fileName: String): Map<String, Map<String, String>> {
        var oldObservations: Map<String, Map<String, String>> = hashMapOf()

        // Load Previous observations
        try {
            val maxObservedCacheFile = File(fileName)

            when {
                (maxObservedCacheFile.exists() && maxObservedCacheFile.isDirectory.not()) -> {
                    logger.debug("Found existing cache file.")
                    // The stream is closed whether the read succeeds or fails.
                    FileInputStream(maxObservedCacheFile).use { fileInputStream ->
                        val objectInputStream = ObjectInputStream(fileInputStream)
                        logger.debug("Attempting to read cache file...")
                        // Because of type erasure, this cast checks only that the object is a Map.
                        // Wrongly typed keys or values surface later as a ClassCastException
                        // inside recordCurrentMaxMetrics.
                        oldObservations = objectInputStream.readObject() as Map<String, Map<String, String>>
                    }
                    logger.debug("Successfully loaded previous observations.")
                }
                else -> logger.debug("No existing cache file found. Current observations will be the maximum values.")
            }
        } catch (e: IOException) {
            logger.debug(e.message, e)
        } catch (e: ClassNotFoundException) {
            logger.debug(e.message, e)
        } catch (e: Exception) {
            logger.debug(e.message, e)
        }
        return oldObservations
    }

    private fun writeNewObservations(newObservations: Map<String, Map<String, String>>?, fileName: String) {
        // Save New Observations
        try {
            // FileOutputStream truncates any existing file, so the previous observations are fully
            // replaced.
            FileOutputStream(File(fileName)).use { fileOutputStream ->
                val objectOutputStream = ObjectOutputStream(fileOutputStream)
                objectOutputStream.writeObject(newObservations)
                // use closes only the underlying file stream, so flushing pushes the
                // ObjectOutputStream's buffered bytes to the file before it is closed.
                objectOutputStream.flush()
            }
            logger.debug("Successfully saved new observations to [$fileName].")
        } catch (fnfe: FileNotFoundException) {
            logger.debug(fnfe.message, fnfe)
        } catch (ioe: IOException) {
            logger.debug(ioe.message, ioe)
        }
    }
}

package com.garterel.vrops.compiler.execution.configuration.content

import com.garterel.vrops.compiler.execution.configuration.resources.MetricConfiguration
import com.garterel.vrops.compiler.execution.configuration.resources.ResourceConfiguration

/**
 * A top-level configuration describing each report to be generated.
 * This will include the report label, a metric selector, and the
 * orientation.
 *
 * @param label the label to use for the report.
 * @param metricSelector a predicate deciding which metrics to use when
 *                       generating a report for a given [ResourceConfiguration].
 * @param orientation the orientation of the report.
 */
data class ReportConfiguration(

    /**
     * The label to use for the report.
     */
    val label: String,

    /**
     * A predicate deciding which metrics to use when
     * generating a report for a given [ResourceConfiguration].
     */
    val metricSelector: (ResourceConfiguration, MetricConfiguration) -> Boolean,

    /**
     * The orientation of the report page.
     * Defaults to portrait.
     */
    val orientation: Orientation = Orientation.PORTRAIT
) {

    /**
     * The lower-cased label with every character that is not a letter or digit replaced by '_'.
     */
    val type = label
        .toLowerCase()
        .map {
            // Example: "Disk I/O" gives "disk_i_o" (the characters are joined below). Spaces and punctuation each
            // become their own '_', so runs are not collapsed. isLetterOrDigit is Unicode-aware,
            // so accented letters are kept.
            if (it.isLetterOrDigit()) {
                // Lower-casing happens first, using the default locale.
                it
            } else {
                '_'
            }
        }.joinToString("")
}

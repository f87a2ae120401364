/*
 * Holds optional start and end time fields, plus an optional function that maps a nullable start
 * and non-null end to a pair of longs.
 */
package com.garterel.vrops.compiler.definition.user

data class CollectionTimeConfiguration(
        val startTimeField: ConfigurationField.Active?,
        val endTimeField: ConfigurationField.Active?,
        val timeComputation: ((start: Long?, end: Long) -> Pair<Long, Long>)?
)

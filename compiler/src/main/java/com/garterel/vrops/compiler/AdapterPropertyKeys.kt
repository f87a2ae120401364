/*
 * Lists five adapter property keys as enum constants, each named in lower snake case.
 */
package com.garterel.vrops.compiler

enum class AdapterPropertyKeys {
    initial_max_scripts_per_execution,
    max_relationships_per_collection,
    maximum_number_of_events_to_return_per_collection,
    relationship_sync_interval,
    subsequent_max_scripts_per_execution
}

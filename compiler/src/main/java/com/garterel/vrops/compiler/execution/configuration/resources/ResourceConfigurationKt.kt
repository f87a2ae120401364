@file:JvmName("ResourceConfigurationKt")

package com.garterel.vrops.compiler.execution.configuration.resources

/**
 * Converts a snake case name to camel case: the first word lower case, each later word with its first
 * letter upper case, for example "adapter_instance_id" to "adapterInstanceId". Empty words are skipped.
 */
fun basicSnakeToCamelCase(snakeCase: String): String =
    snakeCase.split('_')
        .filter { it.isNotEmpty() }
        .mapIndexed { index, word -> if (index == 0) word.lowercase() else word.lowercase().replaceFirstChar { it.titlecase() } }
        .joinToString("")

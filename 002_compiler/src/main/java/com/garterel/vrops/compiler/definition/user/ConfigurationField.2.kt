package com.garterel.vrops.compiler.definition.user

/**
 * Stored spelling of a true boolean value, capitalised as "True" rather than Kotlin's "true".
 */
private const val TRUE_STRING: String = "True"

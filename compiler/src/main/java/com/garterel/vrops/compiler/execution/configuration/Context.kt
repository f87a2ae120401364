package com.garterel.vrops.compiler.execution.configuration

/**
 * Wraps the context string of a management pack; defaults to "ga".
 */
data class Context(val context: String = "ga")

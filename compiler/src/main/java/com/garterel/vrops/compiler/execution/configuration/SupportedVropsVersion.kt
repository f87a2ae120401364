/*
 * Holds a minimum supported major and minor version pair, defaulting to 7.0.
 */
package com.garterel.vrops.compiler.execution.configuration

@Deprecated("Supported Aria Ops version is no longer required. This was previously used only in the pak filename.")
data class SupportedVropsVersion(
    val minimumSupportedMajorVersion: Int = 7,
    val minimumSupportedMinorVersion: Int = 0
)

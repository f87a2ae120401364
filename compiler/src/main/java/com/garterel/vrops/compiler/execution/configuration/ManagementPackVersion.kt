package com.garterel.vrops.compiler.execution.configuration

/**
 * Exposes a version number for a management pack which will be utilized for the version on the management pack pak.
 */
data class ManagementPackVersion(
        val major: Int = 1,
        val minor: Int = 0,
        val patch: Int = 0
)

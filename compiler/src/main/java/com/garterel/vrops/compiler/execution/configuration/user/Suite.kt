package com.garterel.vrops.compiler.execution.configuration.user

/**
 * Represents a Suite that a [ManagementPack] might be a part of.
 */
enum class Suite {
    /**
     * Suites a management pack may be part of.
     */
    ADVANCED,
    ENTERPRISE
}

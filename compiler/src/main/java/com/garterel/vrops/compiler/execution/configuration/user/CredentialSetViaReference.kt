package com.garterel.vrops.compiler.execution.configuration.user

import com.garterel.exuno.defref.IConnectionInfoParameterDefRef

/**
 * Represents a Credential Set whose configuration fields are taken from the referenced
 * [IConnectionInfoParameterDefRef]s.
 */
data class CredentialSetViaReference(
    val key: String,
    val label: String,
    val configurationFields: Set<IConnectionInfoParameterDefRef>
)

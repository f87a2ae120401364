package com.garterel.vrops.compiler.execution.configuration.user

import com.garterel.vrops.compiler.definition.user.IConfigurationField

/**
 * A named set of configuration fields used as credentials.
 */
data class CredentialSet(
    override val key: String,
    override val label: String,
    override val configurationFields: Set<IConfigurationField>
) : ICredentialSet {
    /**
     * Always false for this set, so it is never reported as deprecated.
     */
    override val deprecated = false
}

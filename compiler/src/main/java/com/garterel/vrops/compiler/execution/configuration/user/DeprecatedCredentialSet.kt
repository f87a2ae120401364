/*
 * A credential set that keeps the interface's key, label and fields but always reports itself as
 * deprecated.
 */
package com.garterel.vrops.compiler.execution.configuration.user

import com.garterel.vrops.compiler.definition.user.IConfigurationField

/**
 * @see ICredentialSet
 */
data class DeprecatedCredentialSet(
    override val key: String,
    override val label: String,
    override val configurationFields: Set<IConfigurationField>
) : ICredentialSet {
    override val deprecated = true
}

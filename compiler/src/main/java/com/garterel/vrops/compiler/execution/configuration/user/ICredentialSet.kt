/*
 * A credential set exposes a key, a label, configuration fields and a deprecated flag.
 */
package com.garterel.vrops.compiler.execution.configuration.user

import com.garterel.vrops.compiler.definition.user.IConfigurationField

interface ICredentialSet {
    val key: String
    val label: String

    val configurationFields: Set<IConfigurationField>

    val deprecated: Boolean
}

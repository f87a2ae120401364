package com.garterel.vrops.compiler.definition.user

import com.garterel.exuno.definition.BooleanParameterDefinition
import com.garterel.exuno.definition.EnumNumberParameterDefinition
import com.garterel.exuno.definition.EnumParameterDefinition
import com.garterel.exuno.definition.IParameterDefinition
import com.garterel.exuno.request.ConnectionInfo
import com.garterel.vrops.compiler.execution.AdapterProperties
import com.integrien.alive.common.adapter3.IdentifierCredentialProperties
import com.integrien.alive.common.adapter3.config.ResourceConfig
import java.util.Locale

/**
 * Stored spelling of a true boolean value, capitalised as "True" rather than Kotlin's "true".
 */
private const val TRUE_STRING: String = "True"

sealed class ConfigurationField : IConfigurationField {
    /**
     * Fields are equal when their vropsKey matches ignoring case, whatever the subclass.
     */
    override fun equals(other: Any?): Boolean = other?.let {
        it is ConfigurationField && vropsKey.equals(it.vropsKey, ignoreCase = true)
    } ?: false

    // Keys are compared ignoring case, so the hash must be too
    override fun hashCode(): Int = vropsKey.toLowerCase(Locale.ROOT).hashCode()

    /**
     * A field user the adapter is actively using scaffolded from a vROps field or included field.
     * @param parameterDefinition vRealize Operations parameter definition that is being implemented
     */
    sealed class Active(val parameterDefinition: IParameterDefinition) : ConfigurationField() {
        override val deprecated: Boolean = false
        override var description: String? = parameterDefinition.description
        override var label: String = parameterDefinition.label
        override var enumOptions: Set<String> = setOf()
        override var enumDefault: String = ""
        override var vropsConfigurationFieldType: VRealizeConfigurationFieldType =
            when (parameterDefinition.type) {
                // Booleans and SSL config are offered as enums so the user picks from fixed
                // options.
                IParameterDefinition.Type.ENUM_STRING, IParameterDefinition.Type.ENUM_NUMBER, IParameterDefinition.Type.BOOLEAN, IParameterDefinition.Type.SSL_CONFIG -> VRealizeConfigurationFieldType.enum_
                IParameterDefinition.Type.BOUNDED_INTEGER, IParameterDefinition.Type.INTEGER -> VRealizeConfigurationFieldType.integer
                else -> VRealizeConfigurationFieldType.string
            }
        override var vropsKey = parameterDefinition.name
        val dataProviderKey = parameterDefinition.name
        // A parameter without a default gets an empty string; for Hidden fields it is still passed
        // to functionThatCalculatesValue, and the field is skipped only if the result is blank.
        var defaultValue: String = if (parameterDefinition.hasDefaultValue()) parameterDefinition.defaultValue else ""
        // The function receives the collection count, the raw value and the adapter instance
        // config. Booleans are lowercased, so "True" becomes "true".
        var functionThatCalculatesValue: (Int, String, ResourceConfig) -> String  = if (parameterDefinition is BooleanParameterDefinition) {
            // Boolean values are passed on in lowercase
            { _, value, _ -> value.toLowerCase() }
        } else {
            { _, value, _ -> value }
        }

        protected fun setEnumerationParameters(parameterDefinition: IParameterDefinition) {
            // Number enum options are truncated to integers, so 2.0 becomes "2".
            this.enumOptions = when (parameterDefinition) {
                is EnumParameterDefinition -> parameterDefinition.validValues.map { it.type }
                is EnumNumberParameterDefinition -> parameterDefinition.validValues.map { it.toInt().toString() }
                is BooleanParameterDefinition -> listOf("True", "False")
                else -> emptyList()
            }.toSet()

            // Boolean defaults are capitalized to match the "True"/"False" options, falling back
            // to "True" when absent. A null enum default becomes an empty string.
            this.enumDefault = when (parameterDefinition) {
                is EnumParameterDefinition -> parameterDefinition.defaultValue
                is EnumNumberParameterDefinition -> parameterDefinition.defaultValue
                is BooleanParameterDefinition -> parameterDefinition.defaultValue?.capitalize() ?: "True"
                else -> ""
            } ?: ""
        }

        // Copies the user-editable state of another active field. Enum options and enum default
        // are not copied; they keep the empty values set by the primary constructor.
        constructor(existing: Active): this(existing.parameterDefinition) {
            this.description = existing.description
            this.label = existing.label
            this.vropsConfigurationFieldType = existing.vropsConfigurationFieldType
            this.vropsKey = existing.vropsKey
            this.defaultValue = existing.defaultValue
            this.functionThatCalculatesValue = existing.functionThatCalculatesValue
        }
    }

    /**
     * An adapter instance field scaffolded from a vROps field
     * @param parameterDefinition vRealize Operations parameter definition that is being implemented
     */
    class AdapterInstance(parameterDefinition: IParameterDefinition) : Active(parameterDefinition) {
        override val isPassword: Boolean = false
        /**
         * Hostname parameters identify the adapter instance by default.
         */
        var isPartOfUniqueness: Boolean = parameterDefinition.type === IParameterDefinition.Type.HOSTNAME

        var isRequired = parameterDefinition.isRequired

        init {
            setEnumerationParameters(parameterDefinition)
        }
    }

    /**
     * A credential field scaffolded from a vROps field
     * @param parameterDefinition vRealize Operations parameter definition that is being implemented
     */
    class Credential(parameterDefinition: IParameterDefinition) : Active(parameterDefinition) {
        override val isPassword: Boolean = parameterDefinition.isSensitive
        val required: Boolean = parameterDefinition.isRequired

        init {
            setEnumerationParameters(parameterDefinition)
        }
    }

    /**
     * Set a properties file key-value pair from a vROps field
     * @param existing A field that is already active that we want to update to use properties
    */
    class PropertiesFile(existing: Active): Active(existing) {
        override val isPassword: Boolean = false
    }

    /**
     * A hidden field, set at compile time
     * @param existing A field that is already active that we should not offer the user
     */
    class Hidden(existing: Active): Active(existing) {
        override val isPassword: Boolean = false
    }

    /**
     * A deprecated field; it is not passed on to the connection info
     */
    class DeprecatedCredential(override var vropsKey: String,
                               override var label: String,
                               override var vropsConfigurationFieldType: VRealizeConfigurationFieldType,
                               override val isPassword: Boolean = false,
                               override var enumOptions: Set<String> = emptySet(),
                               override var enumDefault: String = ""): ConfigurationField() {
        /**
         * Deprecated fields stay declared but contribute nothing to the connection info.
         */
        override val deprecated = true
        override var description: String? = ""
    }

    /**
     * Update [connectionInfo] with this field
     */
    override fun updateConnectionInfo(identifierCredentialProperties: IdentifierCredentialProperties, connectionInfo: ConnectionInfo, collectionCount: Int, adapterInstanceResourceConfig: ResourceConfig) {
        when (this) {
            is Active -> {
                // Each subclass reads its value from a different source: identifiers, credentials,
                // collector properties, or the compile-time default.
                val identifier = when(this) {
                    is AdapterInstance -> identifierCredentialProperties.getIdentifier(vropsKey)
                    is Credential -> identifierCredentialProperties.getCredential(vropsKey)
                    is PropertiesFile -> AdapterProperties.instance?.collectorSpecificProperties?.get(dataProviderKey)?.trim()
                    is Hidden -> defaultValue
                    else -> null
                }

                // The value function runs only when a source value exists; a null identifier skips
                // it and the field is not added.
                val value = identifier?.let { functionThatCalculatesValue(collectionCount, it, adapterInstanceResourceConfig) }

                // The connection info is keyed by the parameter name, not vropsKey, so renaming
                // vropsKey does not change what the data provider receives.
                dataProviderKey to value
            }
            is DeprecatedCredential -> null
        }?.let { (key, value) ->
            if (!value.isNullOrBlank()) {
                connectionInfo.add(key, value)
            }
        }
    }
}

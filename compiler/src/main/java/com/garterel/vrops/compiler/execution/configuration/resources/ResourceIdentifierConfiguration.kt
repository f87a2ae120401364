package com.garterel.vrops.compiler.execution.configuration.resources

/**
 * Container object holding the information for the resource's identifiers.
 *
 * @param key       Name of the identifier.
 * @param label     Human Friendly name for the identifier.
 * @param partOfUniqueness  Boolean flag for if this identifier should be used in the uniqueness calculation of the resource.
 * @param resourceIdentifierType The concrete type of the identifier.
 */
data class ResourceIdentifierConfiguration(
        val key: String,

        val label: String = basicSnakeToCamelCase(key),

        val partOfUniqueness: Boolean = true,

        val resourceIdentifierType: ResourceIdentifierType = ResourceIdentifierType.string
)

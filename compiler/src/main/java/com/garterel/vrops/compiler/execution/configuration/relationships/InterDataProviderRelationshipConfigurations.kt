package com.garterel.vrops.compiler.execution.configuration.relationships

/**
 * Inter provider relationship configurations.
 */
data class InterDataProviderRelationshipConfigurations(val relationships: List<InterDataProviderRelationshipConfiguration>)

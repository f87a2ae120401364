package com.garterel.vrops.compiler

/**
 * The adapter.properties file filename
 */
const val ADAPTER_PROPERTIES_FILENAME = "adapter.properties"

/**
 * Predefined property name within adapter.properties on whether or not the
 * generated Management Pack adapter should run autodiscovery script.
 */
const val SUPPORT_AUTODISCOVERY = "support_autodiscovery"

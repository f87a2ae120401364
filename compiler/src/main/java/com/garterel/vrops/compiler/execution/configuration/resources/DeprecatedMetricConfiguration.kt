/*
 * Holds one deprecated metric's key, label and data type; isProperty defaults to false.
 */
package com.garterel.vrops.compiler.execution.configuration.resources

data class DeprecatedMetricConfiguration(
        val key: String,
        val label: String,
        val dataType: ResourceAttributeDataType,
        val isProperty: Boolean = false
)

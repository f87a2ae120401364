/*
 * Lists the value types that a resource attribute can have.
 */
package com.garterel.vrops.compiler.execution.configuration.resources

enum class ResourceAttributeDataType {
    double, float, integer, long, string
}

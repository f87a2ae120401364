/*
 * Enumerates the three value types a configuration field can declare.
 */
package com.garterel.vrops.compiler.definition.user

enum class VRealizeConfigurationFieldType {
    enum_,
    integer,
    string
}

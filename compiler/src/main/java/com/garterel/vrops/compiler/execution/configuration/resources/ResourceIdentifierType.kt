package com.garterel.vrops.compiler.execution.configuration.resources

/**
 * Object holding various types an identifier can be.
 *
 * - String is the default type
 * - Integer is integer numeric type
 * - Host is hostname
 * - IP is an IP address
 */
enum class ResourceIdentifierType {
    /**
     * Constants are lowercase, so their names match the lowercase type strings written in
     * configuration.
     */
    host, integer, ip, string
}

/*
 * Host and port that Dynamic importers turn into an unresolved socket address.
 */
package com.garterel.vrops.compiler.execution.configuration.user

data class CertificateLocation(val host: String, val port: Int)

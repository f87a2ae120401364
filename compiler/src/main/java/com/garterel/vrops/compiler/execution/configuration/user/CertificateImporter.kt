package com.garterel.vrops.compiler.execution.configuration.user

import com.garterel.exuno.defref.IConnectionInfoParameterDefRef
import com.garterel.exuno.request.ConnectionInfo
import com.garterel.vropscertificatechecker.Exception
import com.garterel.vropscertificatechecker.TargetSpecificCertificate
import com.integrien.alive.common.adapter3.IdentifierCredentialProperties
import com.integrien.alive.common.adapter3.Logger
import java.net.InetSocketAddress
import java.nio.file.Paths
import java.util.Locale

/**
 * Sealed, so only Static and Dynamic can decide where a certificate comes from.
 */
sealed class CertificateImporter {

    /**
     * Implementations throw the checker's Exception when the certificate cannot be described, e.g.
     * an identifier is absent or the port is not an integer.
     */
    @Throws(Exception::class)
    abstract fun makeTargetSpecificCertificate(confDirectory: String, identifierCredentialProperties: IdentifierCredentialProperties): TargetSpecificCertificate

    /**
     * A [Static] [CertificateImporter] indicates that, for a given Adapter, each instance of that Adapter should use the **same** certificate.
     *
     * [certificateAlias] is the desired alias of the certificate, used in the trust store.
     * [certificateFilename] is the name of the file relative to the configuration directory,
     * e.g. `certs/certificate.pem`
     */
    data class Static(private val certificateAlias: String, val certificateFilename: String) : CertificateImporter() {
        /**
         * Ignores the credential properties, so every instance gets the same file and alias; the
         * alias also serves as the source identifier.
         */
        override fun makeTargetSpecificCertificate(confDirectory: String, identifierCredentialProperties: IdentifierCredentialProperties): TargetSpecificCertificate {
            return TargetSpecificCertificate(
                resource = Paths.get(confDirectory, certificateFilename),
                targetAlias = certificateAlias,
                sourceIdentifier = certificateAlias
            )
        }
    }

    /**
     * A [Dynamic] [CertificateImporter] indicates that, for each instance of a given adapter, this Adapter should use a different
     * certificate that is specific to the credentials and configuration properties.
     */
    data class Dynamic(private val computeCertificateLocation: (props: IdentifierCredentialProperties) -> CertificateLocation,
                       val shouldImport: (logger: Logger, connectionInfo: ConnectionInfo) -> Boolean = { _, _ -> true }) : CertificateImporter() {

        /**
         * Convenience constructor based on the hostname and port of the targeted service.
         */
        constructor(hostname: IConnectionInfoParameterDefRef, port: IConnectionInfoParameterDefRef,
                    shouldImport: (logger: Logger, connectionInfo: ConnectionInfo) -> Boolean = { _, _ -> true }
            )
                : this(computeCertificateLocation = { identifierCredentialProperties ->
            val host = identifierCredentialProperties.safeGetIdentifier(hostname.name)
            val portNumber = try {
                // A missing port identifier fails in safeGetIdentifier before parsing; only a
                // present but non-numeric value reaches the catch.
                identifierCredentialProperties.safeGetIdentifier(port.name).toInt()
            } catch (failedToParsePort: NumberFormatException) {
                // Rewraps the parse failure so callers only need to handle the checker's Exception
                // type.
                throw makeException("port not convertible to integer: ${failedToParsePort.message}", failedToParsePort)
            }

            CertificateLocation(host = host, port = portNumber)
        }, shouldImport = shouldImport)

        override fun makeTargetSpecificCertificate(confDirectory: String, identifierCredentialProperties: IdentifierCredentialProperties): TargetSpecificCertificate {
            // Computed per call, so each adapter instance can resolve its own host and port.
            val certificateLocation = computeCertificateLocation(identifierCredentialProperties)
            val trustStoreAlias = certificateLocation.host.makeAlias()

            // Left unresolved so no DNS lookup happens here.
            return TargetSpecificCertificate(resource = InetSocketAddress.createUnresolved(certificateLocation.host, certificateLocation.port),
                targetAlias = trustStoreAlias,
                sourceIdentifier = "${certificateLocation.host}:${certificateLocation.port}")
        }

        companion object {
            fun IdentifierCredentialProperties.safeGetIdentifier(key: String): String {
                return getIdentifier(key) ?: throw makeException("$key identifier not present")
            }

            /**
             * Builds the certificate checker's Exception for a TargetSpecificCertificate that could not be created.
             */
            fun makeException(reason: String, cause: Throwable? = null) = com.garterel.vropscertificatechecker.Exception("Unable to successfully create a " +
                    "TargetSpecificCertificate for Dynamic CertificateImporter: $reason", cause)

            private fun String.makeAlias(): String {
                // Hashes the original host, so hosts that sanitize alike, e.g. "a.b" and "a_b"
                // (both "a-b"), still get distinct aliases.
                val hash = hashCode()
                // Lowercasing uses the default locale, so the same host can yield different
                // aliases on machines with different locales.
                val sanitizedHost = lowercase(Locale.getDefault())
                    .map { if (it.isLetterOrDigit()) it else '-' }
                    .joinToString(separator = "")

                return "bm-$sanitizedHost-$hash"
            }
        }
    }
}

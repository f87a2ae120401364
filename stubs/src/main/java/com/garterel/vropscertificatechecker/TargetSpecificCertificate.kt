// Stand-in for the maker's certificate checker: one certificate an adapter wants the platform to
// trust, read from a file or fetched from a TLS endpoint, identified by its thumbprint.
package com.garterel.vropscertificatechecker

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.security.GeneralSecurityException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509ExtendedTrustManager

/**
 * Two instances are equal when their certificates have the same thumbprint (the format
 * [CertificateChecker] uses), whatever their alias or source. Construction obtains the certificate
 * and throws the checker's [com.garterel.vropscertificatechecker.Exception] when it cannot.
 */
class TargetSpecificCertificate private constructor(val certificate: X509Certificate,
                                                    val targetAlias: String,
                                                    val sourceIdentifier: String) {

    /** Reads an X.509 certificate, PEM or DER (the first one when the file holds several). */
    constructor(resource: Path, targetAlias: String, sourceIdentifier: String)
            : this(read(resource), targetAlias, sourceIdentifier)

    /**
     * Fetches the certificate the endpoint presents in a TLS handshake, trusting whatever it
     * presents; an unresolved address is resolved first.
     */
    constructor(resource: InetSocketAddress, targetAlias: String, sourceIdentifier: String)
            : this(fetch(resource), targetAlias, sourceIdentifier)

    val thumbprint: String =
        try { CertificateChecker.thumbprint(certificate) }
        catch (e: GeneralSecurityException) { throw fail("Unable to encode the certificate from $sourceIdentifier", e) }

    override fun equals(other: Any?): Boolean = other is TargetSpecificCertificate && other.thumbprint == thumbprint

    override fun hashCode(): Int = thumbprint.hashCode()

    override fun toString(): String =
        "TargetSpecificCertificate[sourceIdentifier=$sourceIdentifier, targetAlias=$targetAlias, thumbprint=$thumbprint]"

    private companion object {
        const val TIMEOUT_MILLIS = 5000

        fun fail(message: String, cause: Throwable?) = com.garterel.vropscertificatechecker.Exception(message, cause)

        fun read(path: Path): X509Certificate =
            try {
                Files.newInputStream(path).buffered().use {
                    CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
                }
            } catch (e: IOException) {
                throw fail("Unable to read a certificate from $path: $e", e)
            } catch (e: GeneralSecurityException) {
                throw fail("Unable to read a certificate from $path: $e", e)
            }

        fun fetch(address: InetSocketAddress): X509Certificate {
            val endpoint = "${address.hostString}:${address.port}"
            val resolved = if (address.isUnresolved) InetSocketAddress(address.hostString, address.port) else address
            if (resolved.isUnresolved)
                throw fail("Unable to resolve the host of $endpoint", null)
            try {
                val context = SSLContext.getInstance("TLS")
                context.init(null, arrayOf(TrustAnything), null)
                Socket().use { plain ->
                    plain.connect(resolved, TIMEOUT_MILLIS)
                    plain.soTimeout = TIMEOUT_MILLIS
                    (context.socketFactory.createSocket(plain, address.hostString, address.port, true) as SSLSocket).use { tls ->
                        tls.startHandshake()
                        return tls.session.peerCertificates[0] as X509Certificate
                    }
                }
            } catch (e: IOException) {
                throw fail("Unable to fetch the certificate of $endpoint: $e", e)
            } catch (e: GeneralSecurityException) {
                throw fail("Unable to fetch the certificate of $endpoint: $e", e)
            }
        }
    }

    /** Accepts any certificate: the handshake only serves to see what the endpoint presents. */
    private object TrustAnything : X509ExtendedTrustManager() {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) {}
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) {}
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) {}
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
}

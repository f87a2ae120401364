/*
 * Checks certificate checking through both executor kinds. Static importers read PEM files under
 * the pack's conf folder, and dynamic importers fetch the certificate a TLS endpoint presents.
 * Setup writes two PEM files, stores a platform truststore that already trusts one of them, and
 * starts a loopback TLS server with a third certificate. The tests then expect only certificates
 * that are not yet trusted, with duplicates, failures and declined importers left out and dynamic
 * importers skipped in FIPS mode. SelfSigned builds each certificate by hand and can serve it.
 */
package com.garterel.vrops.compiler.execution

import com.garterel.vrops.compiler.TestParameterRef
import com.garterel.vrops.compiler.TestAdapter
import com.garterel.vrops.compiler.adapterHome
import com.garterel.vrops.compiler.hostsProvider
import com.garterel.vrops.compiler.instanceConfig
import com.garterel.vrops.compiler.testPack
import com.garterel.vrops.compiler.execution.configuration.IManagementPackConfiguration
import com.garterel.vrops.compiler.execution.configuration.user.CertificateImporter
import com.garterel.vrops.compiler.execution.configuration.user.CertificateImporter.Dynamic
import com.garterel.vrops.compiler.execution.configuration.user.CertificateImporter.Static
import com.integrien.alive.common.adapter3.AdapterConfig
import com.integrien.alive.common.adapter3.CheckCertificateParam
import com.integrien.alive.common.adapter3.config.ResourceConfig
import com.vmware.tvs.vrealize.adapter.core.configuration.Constants
import java.io.ByteArrayInputStream
import java.io.File
import java.math.BigInteger
import java.net.InetAddress
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/**
 * A licensed executor over the same configuration, so results can be compared with TestAdapter.
 */
private class LicensedTestAdapter(override val managementPackConfiguration: IManagementPackConfiguration) : ManagementPackExecutor("test", 1)

class CertificateCheckTest {
    companion object {
        private val loopback = InetAddress.getLoopbackAddress().hostAddress
        private val trusted = SelfSigned("trusted")
        private val fileCert = SelfSigned("file")
        private val endpointCert = SelfSigned("endpoint")
        private lateinit var server: SSLServerSocket
        private val dynamicAlias = "bm-" + loopback.map { if (it.isLetterOrDigit()) it else '-' }.joinToString("") + "-" + loopback.hashCode()

        @JvmStatic @BeforeAll
        fun setUp() {
            // Static importer paths resolve under TestPack/conf, so certs/file.pem names this
            // file.
            File(adapterHome, "TestPack/conf/certs").mkdirs()
            File(adapterHome, "TestPack/conf/certs/file.pem").writeText(fileCert.pem())
            File(adapterHome, "TestPack/conf/certs/trusted.pem").writeText(trusted.pem())
            val platform = Files.createTempDirectory("vcops-data").toFile()
            val ssl = File(platform, "user/conf/ssl").apply { mkdirs() }
            // The platform truststore already holds the trusted certificate, so the trusted-cert
            // importer yields nothing new.
            KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("platform-trusted", trusted.certificate) }
                .store(File(ssl, "tcserver.truststore").outputStream(), "changeit".toCharArray())
            File(ssl, "storePass.properties").writeText("truststore.password=changeit\n")
            // Points the platform data property at the temporary directory holding the truststore
            // and its password file.
            System.setProperty("VCOPS_DATA_VCOPS", platform.path)
            // The server lives for the whole class and is closed in tearDown.
            server = endpointCert.serve()
        }

        @JvmStatic @AfterAll
        fun tearDown() = server.close()

        /**
         * Default identifiers point at the running server, so the port is only read after setUp.
         */
        private fun config(identifiers: Map<String, String> = mapOf("server" to loopback, "port" to "${server.localPort}")) =
            instanceConfig(identifiers = identifiers)

        private fun check(vararg importers: CertificateImporter, config: ResourceConfig = config(), licensed: Boolean = false) =
            testPack().withDataProviderDefinitions(hostsProvider()).withCertificateImporters(*importers).createConfiguration().let {
                val param = CheckCertificateParam(AdapterConfig(config))
                if (licensed) LicensedTestAdapter(it).onCheckCertificate(param) else TestAdapter(it).onCheckCertificate(param)
            }
    }

    @Test
    fun `both executors answer the new certificates of static and dynamic importers`() {
        val importers = arrayOf(Static("file-cert", "certs/file.pem"), Dynamic(TestParameterRef.SERVER, TestParameterRef.PORT),
            Static("trusted-cert", "certs/trusted.pem"))
        for (licensed in listOf(false, true)) {
            val result = check(*importers, licensed = licensed)
            assertTrue(result.isSuccess, result.toString())
            // Keys keep importer order, and trusted-cert is absent because the truststore already
            // trusts it.
            assertEquals(listOf("file-cert", dynamicAlias), result.certificatesToImport.keys.toList())
            assertEquals(fileCert.certificate, result.certificatesToImport["file-cert"])
            assertEquals(endpointCert.certificate, result.certificatesToImport[dynamicAlias])
        }
    }

    @Test
    fun `duplicates are added once and failing or declined importers are skipped`() {
        val result = check(
            Static("missing", "certs/none.pem"),
            Static("first", "certs/file.pem"),
            Static("second", "certs/file.pem"),
            Dynamic(TestParameterRef.SERVER, TestParameterRef.USER),
            Dynamic(TestParameterRef.SERVER, TestParameterRef.SERVER),
            Dynamic(TestParameterRef.SERVER, TestParameterRef.PORT) { _, info -> info.get("server") != loopback })
        // The missing file fails; second has the same content as first, so it is dropped; the USER
        // and SERVER port parameters give no usable port; the last importer's predicate declines
        // loopback servers.
        assertEquals(mapOf("first" to fileCert.certificate), result.certificatesToImport)

        val unreachable = check(Dynamic(TestParameterRef.SERVER, TestParameterRef.PORT),
            config = config(mapOf("server" to loopback, "port" to "${SelfSigned.freePort()}")))
        assertEquals(emptyMap<String, X509Certificate>(), unreachable.certificatesToImport)
        assertTrue(unreachable.isSuccess)
    }

    @Test
    fun `FIPS mode skips dynamic importers`() {
        // The flag is global, so finally restores it for the other tests.
        Constants.FIPS_MODE_ENABLED = true
        try {
            assertEquals(listOf("file-cert"), check(Dynamic(TestParameterRef.SERVER, TestParameterRef.PORT), Static("file-cert", "certs/file.pem"))
                .certificatesToImport.keys.toList())
            assertTrue(check(Dynamic(TestParameterRef.SERVER, TestParameterRef.PORT), licensed = true).certificatesToImport.isEmpty())
        } finally {
            Constants.FIPS_MODE_ENABLED = false
        }
    }
}

/** A key pair with a self-signed certificate, encoded by hand in DER. */
private class SelfSigned(commonName: String) {
    /**
     * Only the encoded public key is copied into the certificate body; the private key signs it
     * and backs serve().
     */
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    val certificate: X509Certificate

    init {
        val algorithm = der(0x30, OID_SHA256_RSA, byteArrayOf(5, 0))
        val name = der(0x30, der(0x31, der(0x30, OID_CN, der(0x0c, commonName.toByteArray()))))
        // Issuer and subject are the same name, which makes the certificate self-signed; a serial
        // from nanoTime differs between instances.
        val tbs = der(0x30, der(0xa0, der(2, byteArrayOf(2))), der(2, BigInteger.valueOf(System.nanoTime()).toByteArray()), algorithm, name,
            der(0x30, der(0x17, "200101000000Z".toByteArray()), der(0x17, "491231235959Z".toByteArray())), name, keys.public.encoded)
        val signature = Signature.getInstance("SHA256withRSA").apply { initSign(keys.private); update(tbs) }.sign()
        val encoded = der(0x30, tbs, algorithm, der(3, byteArrayOf(0) + signature))
        // CertificateFactory parses the assembled bytes, so a malformed encoding fails here rather
        // than later.
        certificate = CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(encoded)) as X509Certificate
    }

    /**
     * The MIME encoder breaks the base64 into lines, as PEM readers expect.
     */
    fun pem() = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(certificate.encoded) + "\n-----END CERTIFICATE-----\n"

    /** A TLS endpoint on the loopback address presenting this certificate. */
    fun serve(): SSLServerSocket {
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setKeyEntry("key", keys.private, PASSWORD, arrayOf(certificate)) }
        val context = SSLContext.getInstance("TLS").apply {
            // Null trust managers and random source leave those to the defaults; the server asks
            // for no client certificate.
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASSWORD) }.keyManagers, null, null)
        }
        // Port 0 lets the system pick a free port, read back through localPort.
        val server = context.serverSocketFactory.createServerSocket(0, 10, InetAddress.getLoopbackAddress()) as SSLServerSocket
        thread(isDaemon = true) {
            // Each accepted connection runs a handshake that presents the certificate; runCatching
            // swallows errors, including the one accept throws once the socket is closed, so the
            // loop stops by checking isClosed.
            while (!server.isClosed) runCatching { (server.accept() as SSLSocket).use { it.startHandshake() } }
        }
        return server
    }

    companion object {
        private val PASSWORD = "secret".toCharArray()
        private val OID_SHA256_RSA = byteArrayOf(6, 9, 0x2a, 0x86.toByte(), 0x48, 0x86.toByte(), 0xf7.toByte(), 0x0d, 1, 1, 11)
        private val OID_CN = byteArrayOf(6, 3, 0x55, 4, 3)

        /**
         * Binds port 0 and closes it at once, leaving a port where nothing listens.
         */
        fun freePort() = java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

        private fun der(tag: Int, vararg parts: ByteArray): ByteArray {
            val content = parts.fold(ByteArray(0)) { all, part -> all + part }
            // Lengths below 128 take one byte; larger ones take 0x80 plus the count of length
            // bytes, then the length big-endian with leading zeros dropped: 300 gives 0x82 0x01
            // 0x2C, and 200 gives 0x00 0xC8 from BigInteger, trimmed to 0x81 0xC8.
            val length = if (content.size < 128) byteArrayOf(content.size.toByte())
            else BigInteger.valueOf(content.size.toLong()).toByteArray().dropWhile { it == 0.toByte() }.toByteArray().let { byteArrayOf((0x80 + it.size).toByte()) + it }
            return byteArrayOf(tag.toByte()) + length + content
        }
    }
}

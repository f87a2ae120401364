// Stand-in for the maker's certificate checker: answers which of an adapter's certificates the
// platform does not trust yet.
//
// A certificate is already trusted when its thumbprint matches a certificate in the platform's
// truststore or in the certificate map the platform hands over. The truststore (JKS or PKCS12) is
// opened with the password stored under the key "truststore.password" in the password properties
// file. Thumbprint: SHA-256 of the DER encoding, upper-case hex bytes joined by ':'.
package com.garterel.vropscertificatechecker;

import com.integrien.alive.common.adapter3.AdapterConfig;
import com.integrien.alive.common.adapter3.CheckCertificateResult;
import com.integrien.alive.common.adapter3.Logger;
import com.vmware.vrops.logging.AdapterLoggerFactory;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class CertificateChecker {
    /** Key of the truststore password in the password properties file. */
    private static final String TRUSTSTORE_PASSWORD_KEY = "truststore.password";

    private final Set<TargetSpecificCertificate> certificates;
    private final TrustStoreMetadata trustStoreMetadata;
    private final Logger logger;

    public CertificateChecker(Set<TargetSpecificCertificate> certificates, TrustStoreMetadata trustStoreMetadata,
                              AdapterLoggerFactory adapterLoggerFactory) {
        this.certificates = new LinkedHashSet<>(certificates);
        this.trustStoreMetadata = trustStoreMetadata;
        this.logger = adapterLoggerFactory.getLogger(CertificateChecker.class);
    }

    /**
     * The certificates to import, by target alias in the given order, or a failure result when the
     * truststore cannot be read. Never throws.
     *
     * @param certificateMap certificates the platform already holds, by alias; null counts as empty
     */
    public CheckCertificateResult check(AdapterConfig adapterConfig, Map<String, X509Certificate> certificateMap) {
        Set<String> trusted = new HashSet<>();
        try {
            KeyStore trustStore = KeyStore.getInstance(trustStoreMetadata.getTrustStorePath().toFile(), readPassword());
            for (String alias : Collections.list(trustStore.aliases())) {
                Certificate certificate = trustStore.getCertificate(alias);
                if (certificate instanceof X509Certificate) {
                    trusted.add(thumbprint((X509Certificate) certificate));
                }
            }
            if (certificateMap != null) {
                for (X509Certificate certificate : certificateMap.values()) {
                    trusted.add(thumbprint(certificate));
                }
            }
        } catch (Exception | IOException | GeneralSecurityException | IllegalArgumentException e) {
            String message = "Unable to check certificates against the platform's truststore "
                    + trustStoreMetadata.getTrustStorePath() + ": " + e.getMessage();
            logger.error(message, e);
            return new CheckCertificateResult(Map.of(), message);
        }

        Map<String, X509Certificate> toImport = new LinkedHashMap<>();
        for (TargetSpecificCertificate certificate : certificates) {
            if (trusted.contains(certificate.getThumbprint())) {
                logger.info(certificate + " is already trusted by the platform");
            } else if (toImport.containsKey(certificate.getTargetAlias())) {
                logger.warn(certificate + " not imported: another certificate already takes alias " + certificate.getTargetAlias());
            } else {
                logger.info(certificate + " is new and will be imported");
                toImport.put(certificate.getTargetAlias(), certificate.getCertificate());
            }
        }
        return new CheckCertificateResult(toImport, null);
    }

    private char[] readPassword() throws Exception {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(trustStoreMetadata.getTrustStorePasswordPropertiesPath(), StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException | IllegalArgumentException e) {
            throw new Exception("Unable to read the truststore password file "
                    + trustStoreMetadata.getTrustStorePasswordPropertiesPath() + ": " + e, e);
        }
        String password = properties.getProperty(TRUSTSTORE_PASSWORD_KEY);
        if (password == null) {
            throw new Exception("No " + TRUSTSTORE_PASSWORD_KEY + " in "
                    + trustStoreMetadata.getTrustStorePasswordPropertiesPath(), null);
        }
        return password.toCharArray();
    }

    /** SHA-256 of the certificate's DER encoding, upper-case hex bytes joined by ':'. */
    static String thumbprint(X509Certificate certificate) throws CertificateEncodingException {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            if (hex.length() > 0) {
                hex.append(':');
            }
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}

// Stand-in for the vROps adapter SDK's answer to a certificate check: the certificates to add to
// the platform's truststore, by alias, or a failure message.
package com.integrien.alive.common.adapter3;

import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class CheckCertificateResult {
    private final Map<String, X509Certificate> certificatesToImport;
    private final String errorMessage;

    /**
     * @param certificatesToImport alias to certificate, in the order given
     * @param errorMessage         null for success
     */
    public CheckCertificateResult(Map<String, X509Certificate> certificatesToImport, String errorMessage) {
        this.certificatesToImport = Collections.unmodifiableMap(new LinkedHashMap<>(certificatesToImport));
        this.errorMessage = errorMessage;
    }

    /** Alias to certificate; read-only. */
    public Map<String, X509Certificate> getCertificatesToImport() { return certificatesToImport; }

    public String getErrorMessage() { return errorMessage; }

    public boolean isSuccess() { return errorMessage == null; }

    @Override
    public String toString() {
        return isSuccess() ? "CheckCertificateResult[to import: " + certificatesToImport.keySet() + "]"
                : "CheckCertificateResult[failed: " + errorMessage + "]";
    }
}

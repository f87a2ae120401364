// Stand-in for the maker's certificate checker: where the platform's truststore and the properties
// file holding its password are (the password's key is given in CertificateChecker).
package com.garterel.vropscertificatechecker;

import java.nio.file.Path;

public class TrustStoreMetadata {
    private final Path trustStorePath;
    private final Path trustStorePasswordPropertiesPath;

    public TrustStoreMetadata(Path trustStorePath, Path trustStorePasswordPropertiesPath) {
        this.trustStorePath = trustStorePath;
        this.trustStorePasswordPropertiesPath = trustStorePasswordPropertiesPath;
    }

    public Path getTrustStorePath() { return trustStorePath; }

    public Path getTrustStorePasswordPropertiesPath() { return trustStorePasswordPropertiesPath; }
}

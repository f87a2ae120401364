// Stand-in for the vROps adapter SDK's platform constants: the adapters' home folder and FIPS mode.
//
// Settings (Java system properties):
//   adapter.home          folder holding the adapters' folders; default: <java.io.tmpdir>/vrops-adapters
//   adapter.fips.enabled  "true" when the platform runs in FIPS mode; default: false
package com.vmware.tvs.vrealize.adapter.core.configuration;

import java.io.File;

public class Constants {
    private static final String ADAPTER_HOME_PROPERTY = "adapter.home";
    private static final String FIPS_MODE_PROPERTY = "adapter.fips.enabled";

    /** Whether the platform runs in FIPS mode; read once from the setting and assignable afterwards. */
    public static boolean FIPS_MODE_ENABLED = Boolean.getBoolean(FIPS_MODE_PROPERTY);

    /** The folder holding the adapters' folders, read from the setting on each call; ends with a separator. */
    public static String getAdapterHome() {
        String home = System.getProperty(ADAPTER_HOME_PROPERTY);
        if (home == null || home.isBlank()) {
            home = new File(System.getProperty("java.io.tmpdir"), "vrops-adapters").getPath();
        }
        return home.endsWith(File.separator) ? home : home + File.separator;
    }
}

// Stand-in for the vROps adapter SDK's record of an adapter instance's last collection time,
// kept in a properties file in the work directory so it survives restarts.
package com.vmware.tvs.vrealize.adapter.core.configuration;

import com.integrien.alive.common.adapter3.Logger;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/** The file is {@code <workDirectory>/last_collection_<adapterInstanceId>.properties}. */
public class LastCollectionPropertiesFile {
    private static final String KEY = "lastCollectionTimeInMillis";

    private final Logger logger;
    private final long defaultTimeMillis;
    private final Path file;

    public LastCollectionPropertiesFile(AdapterLoggerFactory loggerFactory, long defaultTimeMillis, Integer adapterInstanceId, String workDirectory) {
        this.logger = loggerFactory.getLogger(LastCollectionPropertiesFile.class);
        this.defaultTimeMillis = defaultTimeMillis;
        this.file = Paths.get(workDirectory, "last_collection_" + adapterInstanceId + ".properties");
    }

    /** The stored time, or the default given at construction when none is stored. */
    public long getLastCollectionTimeInMillis() {
        if (!Files.isRegularFile(file)) {
            return defaultTimeMillis;
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            properties.load(reader);
            String value = properties.getProperty(KEY);
            return value == null ? defaultTimeMillis : Long.parseLong(value.trim());
        } catch (IOException | NumberFormatException e) {
            logger.warn("Could not read the last collection time from " + file + ", using the default", e);
            return defaultTimeMillis;
        }
    }

    public void setLastCollectionTimeInMillis(long timeMillis) {
        Properties properties = new Properties();
        properties.setProperty(KEY, Long.toString(timeMillis));
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                properties.store(writer, "Last collection time of the adapter instance");
            }
        } catch (IOException e) {
            logger.error("Could not write the last collection time to " + file, e);
        }
    }
}

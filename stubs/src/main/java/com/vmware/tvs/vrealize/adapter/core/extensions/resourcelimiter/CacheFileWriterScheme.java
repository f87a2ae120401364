// Stand-in for the vROps adapter SDK's file backup of the resource limiter cache: one properties file
// per cache in a directory.
package com.vmware.tvs.vrealize.adapter.core.extensions.resourcelimiter;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/** Keeps each cache in {@code <directory>/resource_limiter_<cacheName>.properties}. */
public class CacheFileWriterScheme implements ICacheBackupScheme {
    private final String directory;

    public CacheFileWriterScheme(String directory) {
        this.directory = directory;
    }

    @Override
    public Map<String, String> read(String cacheName) {
        Map<String, String> cache = new LinkedHashMap<>();
        Path file = file(cacheName);
        if (!Files.isRegularFile(file)) {
            return cache;
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            properties.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read the resource limiter cache " + file, e);
        }
        for (String name : properties.stringPropertyNames()) {
            cache.put(name, properties.getProperty(name));
        }
        return cache;
    }

    @Override
    public void write(String cacheName, Map<String, String> cache) {
        Path file = file(cacheName);
        Properties properties = new Properties();
        properties.putAll(cache);
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                properties.store(writer, "Resource limiter cache " + cacheName);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write the resource limiter cache " + file, e);
        }
    }

    private Path file(String cacheName) {
        return Paths.get(directory, "resource_limiter_" + cacheName.replaceAll("[^A-Za-z0-9._-]", "_") + ".properties");
    }
}

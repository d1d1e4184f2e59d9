package org.talleto.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Server stand-in: the plain settings file (port, data folder, repositories as key = package type,
 * users for sign-in, and any other value a format reads).
 * <pre>
 * port = 8081
 * data.dir = data
 * repo.npm-local = npm
 * user.admin = password
 * admins = admin
 * </pre>
 */
public class HostSettings {

    private final Properties properties;
    private final Path baseDir;

    public HostSettings(Properties properties, Path baseDir) {
        this.properties = properties;
        this.baseDir = baseDir;
    }

    public static HostSettings load(Path file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        }
        Path parent = file.toAbsolutePath().getParent();
        return new HostSettings(properties, parent);
    }

    /** Settings for a server with the given data folder, repositories and users (all admins). */
    public static HostSettings of(Path dataDir, Map<String, String> repositories, Map<String, String> users) {
        Properties properties = new Properties();
        properties.setProperty("port", "0");
        properties.setProperty("data.dir", dataDir.toAbsolutePath().toString());
        repositories.forEach((key, type) -> properties.setProperty("repo." + key, type));
        users.forEach((name, password) -> properties.setProperty("user." + name, password));
        properties.setProperty("admins", String.join(",", users.keySet()));
        return new HostSettings(properties, dataDir);
    }

    public HostSettings with(String key, String value) {
        properties.setProperty(key, value);
        return this;
    }

    public int port() {
        return Integer.parseInt(properties.getProperty("port", "8081").trim());
    }

    public Path dataDir() {
        return path(properties.getProperty("data.dir", "data"));
    }

    /** A path setting, relative to the settings file's folder. */
    public Path path(String value) {
        return baseDir.resolve(value.trim()).normalize();
    }

    /** Repository key to package type, sorted by key. */
    public Map<String, String> repositories() {
        Map<String, String> repositories = new LinkedHashMap<>();
        properties.stringPropertyNames().stream().filter(name -> name.startsWith("repo.")).sorted()
                .forEach(name -> repositories.put(name.substring(5), properties.getProperty(name).trim()));
        return repositories;
    }

    /** User name to password. */
    public Map<String, String> users() {
        Map<String, String> users = new LinkedHashMap<>();
        properties.stringPropertyNames().stream().filter(name -> name.startsWith("user."))
                .forEach(name -> users.put(name.substring(5), properties.getProperty(name).trim()));
        return users;
    }

    public Set<String> admins() {
        return Arrays.stream(properties.getProperty("admins", "").split(",")).map(String::trim)
                .filter(name -> !name.isEmpty()).collect(Collectors.toSet());
    }

    public String get(String key) {
        String value = properties.getProperty(key);
        return value == null ? null : value.trim();
    }
}

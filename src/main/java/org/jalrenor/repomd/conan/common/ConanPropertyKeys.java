/*
 * Holds the string keys of Conan properties, each built by joining prefixes so it starts with
 * "conan." and a group segment, for example "conan.settings.arch".
 */
package org.jalrenor.repomd.conan.common;

/**
 * Defines as constants the keys used for Conan properties.
 */
public final class ConanPropertyKeys {

    private ConanPropertyKeys() {
        // utility class
    }

    public static final String CONAN_PREFIX = "conan.";
    /**
     * Builds on CONAN_PREFIX, so the keys below resolve to values like "conan.package.name".
     */
    public static final String PACKAGE_PREFIX = CONAN_PREFIX + "package.";

    public static final String PACKAGE = PACKAGE_PREFIX + "name";
    public static final String VERSION = PACKAGE_PREFIX + "version";
    public static final String USER = PACKAGE_PREFIX + "user";
    public static final String CHANNEL = PACKAGE_PREFIX + "channel";
    public static final String AUTHOR = PACKAGE_PREFIX + "author";
    public static final String LICENSE = PACKAGE_PREFIX + "license";
    public static final String URL = PACKAGE_PREFIX + "url";
    public static final String VENDOR = PACKAGE_PREFIX + "vendor";

    public static final String SETTINGS_PREFIX = CONAN_PREFIX + "settings.";

    public static final String OS = SETTINGS_PREFIX + "os";
    public static final String ARCH = SETTINGS_PREFIX + "arch";
    public static final String BUILD_TYPE = SETTINGS_PREFIX + "build_type";

    public static final String REQUIRES = CONAN_PREFIX + "requires";  // Dependencies

    /**
     * This and ENVIROMENT end with a dot, so they serve as prefixes rather than complete keys.
     */
    public static final String OPTIONS_PREFIX = CONAN_PREFIX + "options.";
    public static final String ENVIROMENT = CONAN_PREFIX + "env.";

    /**
     * A full key, "conan.recipe_hash", with no group segment.
     */
    public static final String RECIPE_HASH = CONAN_PREFIX + "recipe_hash";

    /**
     * The only prefix here that does not start with "conan.".
     */
    public static final String HEADER_PROPERTY_PREFIX = "artifact_property_";
}

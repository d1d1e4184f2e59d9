/*
 * Names of the Conan index files and their path layout, the timestamp file and its format, and
 * which index files count as expirable.
 */
package org.jalrenor.repomd.conan.v2.index;

import java.util.List;

@SuppressWarnings("WeakerAccess")
public abstract class ConanIndexConstants {
    public static final String PACKAGES_INDEX_FILE = ".conan/packages.ref.json";
    public static final String INDEX_FILE = "index.json";
    public static final String LATEST_FILE = "latest.json";
    public static final String FILES_LIST_FILE = "files.json";

    /**
     * 'index.json' is stored 5 levels deep (user/name/version/channel/index.json).
     */
    public static final int INDEX_FILE_DEPTH = 5;

    public static final String TIMESTAMP_FILE = ".timestamp";

    public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * List.of builds an immutable list, so callers cannot add suffixes to it.
     */
    public static final List<String> EXPIRABLE_SUFFIXES = List.of(INDEX_FILE, LATEST_FILE, FILES_LIST_FILE);

    /**
     * A package-private constructor on an abstract class keeps instances from being created
     * outside this package.
     */
    ConanIndexConstants() {}
}

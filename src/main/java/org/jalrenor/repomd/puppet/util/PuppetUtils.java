package org.jalrenor.repomd.puppet.util;

import com.github.zafarkhaja.semver.Version;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for the puppet package type.
 */
public abstract class PuppetUtils {
    private static final Logger log = LoggerFactory.getLogger(PuppetUtils.class);

    public static final String CACHE_DIR = ".puppet";

    public static final String MODULES_PATH = "/v3/modules/";
    public static final String RELEASES_PATH = "/v3/releases/";
    public static final String FILES_PATH = "/v3/files/";
    public static final String USERS_PATH = "/v3/users/";

    public static final String MODULES_URI_PATH = "/v3/modules?query=";
    public static final String RELEASES_URI_PATH = "/v3/releases?module=";

    public static final String RELEASES_INDEX_PATH = "releases.json";

    public static final String PROP_NAME = "puppet.name";
    public static final String PROP_VERSION = "puppet.version";
    public static final String PROP_MODULE_GROUPS = "puppet.module_groups";
    public static final String PROP_DESCRIPTION = "puppet.description";
    public static final String PROP_DEPENDENCIES = "puppet.dependencies";
    public static final String PROP_TAGS = "puppet.tags";
    public static final String PROP_AUTHOR = "puppet.author";
    public static final String PROP_LICENSE = "puppet.license";
    public static final String PROP_SUPPORTED = "puppet.supported";
    public static final String PROP_ENDORSEMENT = "puppet.endorsement";

    public static final String DEFAULT_ENDORSEMENT = null;
    public static final Boolean DEFAULT_SUPPORTED = false;

    public static final int DEFAULT_PAGINATION_LIMIT = 20;
    public static final int MAX_PAGINATION_LIMIT = 100;
    public static final String DEFAULT_MODULE_GROUPS = "base";

    public static final long DEFAULT_REINDEX_TIME = 30000;

    /**
     * Null is a member, so a missing endorsement counts as valid.
     */
    public static final Set<String> VALID_ENDORSEMENTS = Collections.unmodifiableSet(Sets.newHashSet(
            DEFAULT_ENDORSEMENT, "approved", "supported", "enterprise"
    ));

    public static final Set<String> VALID_MODULE_GROUPS = Collections.unmodifiableSet(Sets.newHashSet(
            DEFAULT_MODULE_GROUPS, "pe_only"
    ));

    public static String getReleasesIndexPath(String packageName) {
        // For "foo" this yields ".puppet/foo/releases.json".
        return CACHE_DIR + "/" + packageName + "/" + RELEASES_INDEX_PATH;
    }

    public static String getFileDownloadPath(String filename) {
        return FILES_PATH + filename;
    }

    public static String getFileUri(String name, String version) {
        // For "foo" and "1.0.0" this yields "/v3/files/foo-1.0.0.tar.gz".
        return FILES_PATH + name + "-" + version + ".tar.gz";
    }

    public static String getReleaseUri(String name, String version) {
        return RELEASES_PATH + name + "-" + version;
    }

    public static String getModuleUri(String name) {
        return MODULES_PATH + name;
    }

    public static String getUserUri(String author) {
        return USERS_PATH + author;
    }

    /**
     * The name needs at least two parts split by '-', otherwise indexing throws. For example,
     * "author-mod-1.0.0.tar.gz" maps to "author/mod/author-mod-1.0.0.tar.gz".
     */
    public static String getLayoutPath(String fileName) {
        String[] split = fileName.split("-");
        String author = split[0];
        String moduleName = split[1];
        return author + "/" + moduleName + "/" + fileName;
    }

    /**
     * Any semantic version sorts above any non-semantic string, and a non-null string sorts above
     * null. Non-semantic strings compare lexicographically.
     */
    public static int compareSemanticVersions(String version1, String version2) {

        if (version1 != null && version1.equals(version2)) {
            return 0;
        }

        Version semVer1 = semanticVersionSafe(version1);
        Version semVer2 = semanticVersionSafe(version2);

        if (semVer1 != null) {
            // Both versions are semantic versions
            if (semVer2 != null) {
                int result = semVer1.compareTo(semVer2);
                // If the result says they are equal (if we ignore the +build metadata from them),
                // let's compare the strings, as that comparison doesn't ignore the build metadata
                if (result == 0) {
                    // The raw strings are compared here, so build metadata orders
                    // lexicographically ("1.0.0+10" sorts before "1.0.0+9"), and leading zeros
                    // that were stripped for parsing still count.
                    return version1.compareTo(version2);
                }
                return result;
            }
            // Version1 was bigger than the version2
            return 1;
        }

        // Version2 was bigger than Version1
        if (semVer2 != null) {
            return -1;
        }

        // Kinda hockey-puckey comparisons for Strings which were not semantic versions
        // Let's settle with simple comparisons, as there are no other options.
        if (version1 != null) {
            if (version2 != null) {
                return version1.compareTo(version2);
            } else {
                return 1;
            }
        }
        return version2 == null ? 0 : -1;
    }

    /**
     * Will try to fix the incorrect version format if it contains leading zeros
     *
     * @param version version that is put to {@link Version#valueOf(String)}
     * @return semantic version or null if incorrect
     */
    @Nullable
    static Version semanticVersionSafe(String version) {
        if (version == null) {
            return null;
        }

        try {
            return Version.valueOf(version);
        } catch (Exception e) {
            // Any parse failure gets one repair attempt, not only failures caused by leading
            // zeros.
            return tryFixSemanticVersion(version, e);
        }

    }

    @Nullable
    private static Version tryFixSemanticVersion(@Nonnull String originalVersion, Exception error) {
        log.debug("Trying to fix version '{}' which failed semantic version parsing: {}",
                originalVersion, error);

        String version = originalVersion;
        // The pattern needs a digit after the zeros, so a lone "0" is never touched and "00"
        // shrinks to "0".
        Matcher matcher = LEADING_ZEROS.matcher(version);
        int execution = 0;
        // Each rewrite changes the string length, so a fresh matcher rescans from the start. At
        // most 20 numbers are fixed: "1.02.003" becomes "1.2.003", then "1.2.3". Any zeros left
        // after that make parsing fail, and null is returned.
        while (matcher.find() && execution < 20) {
            // Keep the preceding character and the digits, dropping the leading zeros
            String fixedPart = matcher.group(1) + matcher.group(2);
            version = version.substring(0, matcher.start())
                    + fixedPart
                    + version.substring(matcher.end());
            matcher = LEADING_ZEROS.matcher(version);
            execution += 1;
        }
        try {
            Version fixedVersion = Version.valueOf(version);

            log.debug("version '{}' was fixed and changed to '{}'.",
                    originalVersion, fixedVersion);

            return fixedVersion;
        } catch (Exception e) {
            log.debug("Could not fix version '{}', tried to change to '{}': {}",
                    originalVersion, version, e);
            return null;
        }
    }

    /**
     * Regex pattern that finds numbers with leading zeros in the string.
     * Numbers like 01, 003 or 080123.
     * Two capturing groups are created; the first group is the non-digit character (or the start)
     * before the leading zeros, the second group the digits after them.
     * Need to concatenate groups and replace the whole match with this concatenation.
     */
    private static final Pattern LEADING_ZEROS = Pattern.compile("([^\\d]|^)0+(\\d+)");

}

/*
 * Picks the highest version in a list that satisfies a range expression, using the jsemver Version
 * class for parsing, range checks and ordering. Candidates are stripped of leading "=", "v" or "V"
 * characters, and any that fail to parse are dropped. An exact match with the range is preferred,
 * then the highest stable version, then the highest version including pre-releases. The winner is
 * mapped back to its original string in the input list so callers can use it as a key. Any
 * exception gives null.
 */
package org.jalrenor.repomd.bower.util;

import com.github.zafarkhaja.semver.Version;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SemVer {
    private static final Logger log = LoggerFactory.getLogger(SemVer.class);

    /**
     * Example: versions "v1.0.0", "1.1.0-beta", "=0.9.0" and range ">=1.0.0". These strip to
     * "1.0.0", "1.1.0-beta", "0.9.0". The stable pass keeps "1.0.0" and "0.9.0", only "1.0.0"
     * satisfies the range, and the original "v1.0.0" is returned.
     */
    public static String maxSatisfying(List<String> versions, final String range) {
        try {
            String foundVersion = null;
            List<String> versionsWithoutPrefix = filterPrefixesAndInvalidVersions(versions);
            // Exact matching is tried only when the range is itself a plain version such as
            // "1.2.3".
            if (isValid(range)) {
                foundVersion = Iterables.tryFind(versionsWithoutPrefix, new Predicate<String>() {
                    @Override
                    public boolean apply(String version) {
                        return StringUtils.equals(version, range);
                    }
                }).orNull();
            }
            if (StringUtils.isBlank(foundVersion)) {
                // A fresh list is built because semVerMaxSatisfying removes entries from the list
                // it is given.
                List<String> filteredVersions = Lists.newArrayList(Iterables.filter(versionsWithoutPrefix,
                        new Predicate<String>() {
                            @Override
                            public boolean apply(String input) {
                                return !isPreRelease(input);
                            }
                        }));
                foundVersion = semVerMaxSatisfying(filteredVersions, range);
                if (StringUtils.isBlank(foundVersion)) {
                    // The fallback also considers pre-releases, so a range that only a pre-release
                    // satisfies still resolves.
                    foundVersion = semVerMaxSatisfying(versionsWithoutPrefix, range);
                }
            }
            return matchFoundVersion(versions, foundVersion);
        } catch (Exception e) {
            log.debug("Exception during parsing max satisfying for '" + range + "'", e);
        }
        return null;
    }

    private static String matchFoundVersion(List<String> versions, final String foundVersion) {
        return Iterables.tryFind(versions, new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                // The same prefix pattern is stripped before comparing. If two inputs strip to the
                // same value, e.g. "v1.0.0" and "1.0.0", the first in list order wins.
                return StringUtils.equals(input.replaceFirst("^[=vV]+", ""), foundVersion);
            }
        }).orNull();
    }

    private static String semVerMaxSatisfying(List<String> versions, final String range) {
        // This changes the caller's list in place. An unparsable range makes satisfies throw, and
        // maxSatisfying's catch turns that into null.
        Iterables.removeIf(versions, new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                return !Version.valueOf(input).satisfies(range);
            }
        });
        Collections.sort(versions, new Comparator<String>() {
            @Override
            public int compare(String version1, String version2) {
                // The arguments are swapped so the sort is descending and the highest version ends
                // up at index 0.
                return Version.BUILD_AWARE_ORDER.compare(Version.valueOf(version2), Version.valueOf(version1));
            }
        });
        return !versions.isEmpty() ? versions.get(0) : null;
    }

    private static List<String> filterPrefixesAndInvalidVersions(List<String> versions) {
        versions = Lists.newArrayList(Iterables.transform(versions, new Function<String, String>() {
            @Override
            public String apply(String input) {
                // The whole leading run is removed, e.g. "=v1.0.0" becomes "1.0.0".
                return input.replaceFirst("^[=vV]+", "");
            }
        }));
        Iterables.removeIf(versions, new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                return !isValid(input);
            }
        });
        return versions;
    }

    private static boolean isPreRelease(String versionStr) {
        try {
            Version version = Version.valueOf(versionStr);
            // A version counts as a pre-release when its pre-release part is nonblank, e.g.
            // "1.0.0-rc.1". Unparsable strings count as stable.
            return StringUtils.isNotBlank(version.getPreReleaseVersion());
        } catch (Exception e) {
            // Not a pre release version
        }
        return false;
    }

    private static boolean isValid(String version) {
        boolean valid = false;
        try {
            Version.valueOf(version);
            valid = true;
        } catch (Exception e) {
            // Not a valid version
        }
        return valid;
    }
}

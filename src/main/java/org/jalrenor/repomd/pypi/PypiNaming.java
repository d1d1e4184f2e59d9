/*
 * Holds path and attribute-key constants for the PyPI index and parses distribution file names
 * with one regex. The regex looks for a - or _ separator, a version starting with digits, a dot
 * and digits, then one of the known extensions. getPackageName returns the text before that match
 * and getVersionString the captured version. The two extension checks compare path suffixes
 * case-insensitively.
 */
package org.jalrenor.repomd.pypi;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Provides path names, as well as other information related
 * to the PyPI metadata and naming conventions.
 *
 */
public class PypiNaming {
    public static final Set<String> PYPI_EXTENSIONS = Sets.newHashSet(
            "exe", "tar.gz", "bz2", "rpm", "deb", "zip", "tgz", "egg", "dmg", "msi", "whl");

    public static final Set<String> EXTRACTABLE_EXTENSIONS = Sets.newHashSet(
            "tar.gz", "bz2", "zip", "tgz", "egg", "whl");

    private static final Pattern EXTENSION_PATTERN = Pattern.compile("(" + Joiner.on("|").join(PYPI_EXTENSIONS) + ")");

    /**
     * For "foo_bar-1.2.3.tar.gz" the underscore cannot start a match because b is not a digit. The
     * hyphen does start one, and the greedy tail backs off until ".tar.gz" remains, so the version
     * is 1.2.3 and the package name is foo_bar.
     */
    private static final Pattern VERSION_PATTERN =
            Pattern.compile("[-_](\\d+\\.\\d+.*)\\." + EXTENSION_PATTERN.pattern());
    public static final String INDEX_DIR = ".pypi";
    public static final String SIMPLE_INDEX = INDEX_DIR + "/simple.html";

    /**
     * NAME, NORMALIZED_NAME, VERSION and SUMMARY are written per artifact by PypiIndexer, which
     * also searches by NAME when a file is deleted.
     */
    public static final String PROP_NAME = "pypi.name";
    public static final String PROP_VERSION = "pypi.version";
    public static final String PROP_SUMMARY = "pypi.summary";
    public static final String PROP_LICENSE = "pypi.license";
    public static final String PROP_KEYWORDS = "pypi.keywords";
    public static final String PROP_CLASSIFIERS = "pypi.classifiers";
    public static final String PROP_NORMALIZED_NAME = "pypi.normalized.name";

    private PypiNaming() {
    }

    /**
     * Get the package name (not distribution name) from the distribution file name
     */
    public static String getPackageName(String filename) {
        Matcher matcher = VERSION_PATTERN.matcher(filename);
        if (matcher.find()) {
            // With no match the whole file name is returned, and getVersionString returns an empty
            // string.
            return filename.substring(0, matcher.start());
        }
        return filename;
    }

    public static String getVersionString(String filename) {
        Matcher matcher = VERSION_PATTERN.matcher(filename);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    /**
     * PEP 503: each run of '-', '_' and '.' becomes one '-', then lower case. "Demo.Pkg" gives "demo-pkg".
     */
    public static String normalizeName(String name) {
        return name == null ? null : name.replaceAll("[-_.]+", "-").toLowerCase();
    }

    public static String getDistributionIndexPath(String distribution) {
        return INDEX_DIR + "/" + distribution + ".html";
    }

    public static boolean isNotSupportedExtension(String path) {
        // The simple index page counts as unsupported by exact path, before the suffix loop runs.
        if (SIMPLE_INDEX.equals(path)) {
            return true;
        }
        for (String extension : PYPI_EXTENSIONS) {
            if (StringUtils.endsWithIgnoreCase(path, extension)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isExtractableExtension(String path) {
        for (String extension : EXTRACTABLE_EXTENSIONS) {
            if (StringUtils.endsWithIgnoreCase(path, extension)) {
                return true;
            }
        }
        return false;
    }
}

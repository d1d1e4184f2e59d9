/*
 * Turns search parameters into one regex over references of the form name/version@user/channel.
 * That regex filters an in-memory ConanIndex or is handed to the streaming packages-index
 * searcher, and toValidationPath maps a matched reference to its index.json path.
 */
package org.jalrenor.repomd.conan.search;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;

@UtilityClass
public class ConanSearchUtil {

    /**
     * Defaults used for blank parameters: name, version and user stop at their separator
     * characters, while channel takes the rest of the reference.
     */
    static String ANY_PACKAGE_PATTERN = "[^/]+";
    static String ANY_VERSION_PATTERN = "[^@]+";
    static String ANY_USER_PATTERN = "[^/]+";
    static String ANY_CHANNEL_PATTERN = ".+";

    /**
     * Compiles Conan search params into a pattern for matching indexed packages or revisions.
     */
    public static Pattern compileSearchPattern(SearchParams params) {
        return buildSearchPattern(params);
    }

    /**
     * Matches are copied into a new TreeSet, so the result stays sorted; matches() requires the
     * whole reference to fit the pattern, not just a part of it.
     */
    public static Set<String> searchByPattern(ConanIndex index, SearchParams params) {
        Pattern pattern = buildSearchPattern(params);
        SortedSet<String> packages = index.getPackages();
        Set<String> ret = new TreeSet<>();
        for (String aPackage : packages) {
            if (pattern.matcher(aPackage).matches()) {
                ret.add(aPackage);
            }
        }
        return ret;
    }

    /**
     * Builds a regex pattern of the form name/version@user/channel from search parameters.
     * Blank parameters match any value.
     */
    private static Pattern buildSearchPattern(SearchParams params) {
        String patternString =
                createPattern(params.getPackageId(), ANY_PACKAGE_PATTERN)
                        + "/" + createPattern(params.getVersion(), ANY_VERSION_PATTERN)
                        + "@" + createPattern(params.getUser(), ANY_USER_PATTERN)
                        + "/" + createPattern(params.getChannel(), ANY_CHANNEL_PATTERN);

        return Pattern.compile(patternString);
    }

    private static String createPattern(String value, String defaultPattern) {
        // Example: version "1.*" has its dot escaped to "1\." and the star turned into ".*",
        // giving "1\..*", which matches 1.0 and 1.2.3.
        return StringUtils.isNotBlank(value) ?
                escapeSpecialCharacters(value).replace("*", ".*") :
                defaultPattern;
    }

    private static String escapeSpecialCharacters(String input) {
        // Escapes regex metacharacters except '*', which is used as a wildcard
        return input.replaceAll("[\\<\\(\\[\\{\\\\\\^\\-\\=\\$\\!\\|\\]\\}\\)\\?\\+\\.\\>]", "\\\\$0");
    }

    public static String toValidationPath(String indexReference) {
        // Conan index reference format: name/version@user/channel
        String[] tokens = indexReference.replace("@", "/").split("/");
        // Example: zlib/1.2@demo/stable splits into zlib, 1.2, demo, stable and yields
        // demo/zlib/1.2/stable/index.json, the user-first layout described by INDEX_FILE_DEPTH. A
        // reference with fewer than four parts throws ArrayIndexOutOfBoundsException.
        return String.join("/", tokens[2], tokens[0], tokens[1], tokens[3], "index.json");
    }
}

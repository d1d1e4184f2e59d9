/*
 * Regular expressions for reading pod specs: compiled Patterns capture field values, and plain
 * strings are passed to replaceFirst or replaceAll to strip a field's label or a URL part.
 */
package org.jalrenor.repomd.cocoapods.util;

import java.util.regex.Pattern;

/**
 * Some utility code
 */
public interface PodspecPatterns {

    Pattern SIMPLE_STRING = Pattern.compile("\\s*['\"](.*)['\"]\\s*");
    /**
     * A newline splits rows only if the lookahead finds a { or the end of input before any }, so
     * the lines inside a multi-line hash stay in one row.
     */
    String SPEC_ROW_SPLITTER = "\n(?=[^\\}]*(?!\\{spec\\.version\\})(?:\\{|$))";

    String QUOTE_WHITE_SPACE = "\\s*\"\\s*";
    String HTTP_PREFIX = "\\s*https?://";
    String GIT_PREFIX = "\\s*git://";
    /**
     * Greedy, so everything up to the last @ is removed.
     */
    String GIT_SSH_PREFIX = "\\s*(.*)@";
    String GIT_REPO_SUFFIX = "(:?\\.git)$";

    String PODSPEC_GIT = "\\s*:git\\s*=>\\s*";

    Pattern PODS_VERSION_PATTERN = Pattern.compile("(?:s|spec)\\.cocoapods_version\\s*=\\s*'(.*)'");
    Pattern SPEC_AUTHORS = Pattern.compile("\\s*(?:s|spec)\\.(?:author|authors)\\s*=\\s*\\{?'(.*)'\\}?");
    String SPEC_LICENSE_NAME_TAG = "\\s*(?:s|spec)\\.license\\s*=\\s*\\{?\\s*";
    Pattern SPEC_LICENSE_SIMPLE = Pattern.compile("\\s*['\"](.*)['\"]\\s*");
    Pattern SPEC_LICENSE_FILE = Pattern.compile("\\s*\\:type\\s*=\\>\\s*['\"](.*)['\"],\\s*\\:file\\s*.*\\s*");
    Pattern SPEC_LICENSE_TEXT = Pattern.compile("s*\\:type\\s*=>\\s*['\"](.*)['\"],\\s*\\:text\\s*=>\\s*<<-LICENSE\\s*(?s).*\\s*LICENSE\\s*");
    Pattern SPEC_SUMMARY = Pattern.compile("(?:s|spec)\\.summary\\s*=\\s*['\"](.*)['\"]");
    Pattern SPEC_DESCRIPTION = Pattern.compile("(?:s|spec)\\.description\\s*=\\s*['\"](.*)['\"]");
    Pattern SPEC_PLATFORM = Pattern.compile("(?:s|spec)\\.platform\\s*=\\s*(\\:.*),?\\s*['\"]?(.*)['\"]?");
    Pattern SPEC_SOURCE = Pattern.compile("\\s*(?:s|spec)\\.source\\s*=\\s*\\{(?:\\s*.*\\s*)*\\}\\s*");
    String SPEC_SOURCE_NAME_TAG = "\\s*(?:s|spec)\\.source\\s*=\\s*\\{\\s*";
    /**
     * The tag is either the literal spec.version.to_s, the interpolation v#{spec.version}, or text
     * whose first and last characters are not quotes.
     */
    Pattern SPEC_SOURCE_TAG = Pattern.compile("\\:tag\\s*=>\\s*['\"]?(spec.version.to_s|v#\\{spec\\.version\\}|[^\"'].*[^\"'\\}])['\"]??");
    Pattern SPEC_SOURCE_BRANCH = Pattern.compile("\\:branch\\s*=>\\s*['\"]?([^\"'].*[^\"'\\}])['\"]??");

    /**
     * The reluctant repeat stops at the first closing brace after "source".
     */
    Pattern JSON_SOURCE = Pattern.compile("\\s*\"source\"\\s*\\:\\s*\\{\\s*(\\s*.*\\s*)*?\\s*\\}\\s*");
    String JSON_GIT = "\\s*\"git\"\\s*\\:\\s*";
    String JSON_BRANCH = "\\s*\"branch\"\\s*\\:\\s*";
    String JSON_TAG = "\\s*\"tag\"\\s*\\:\\s*";
}

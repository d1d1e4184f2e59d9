/*
 * Extracts metadata from the text of a Ruby-style podspec by splitting it into rows and
 * pattern-matching assignments to spec.name, spec.version, spec.license and spec.source (or their
 * "s." forms). resolvePodspecSource sets name and version before scanning the source block,
 * because resolveGitTag substitutes the version into tag expressions. License resolution chooses a
 * file, text or simple strategy from the keys in the license row. Source parsing joins the rows of
 * the source dictionary until one ends with '}', fills the git, tag and branch fields, and can
 * drop those rows from the stored content.
 */
package org.jalrenor.repomd.cocoapods.util;

import com.google.common.collect.Lists;

import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.cocoapods.model.PodspecMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Methods for working with a content string of a podspec file.
 */
public class PodspecUtils {

    private static final Logger log = LoggerFactory.getLogger(PodspecUtils.class);

    public static String[] getPodSpecRows(String podSpecContent) {
        // A newline splits only when the text after it reaches a '{' or the end of input without
        // meeting a '}', so newlines inside a hash stay in one row; in "s.license = {\n :type =>
        // 'MIT'\n}" the newline after '{' sees '}' first and is kept. A "{spec.version}"
        // interpolation is not counted as an opening brace.
        return podSpecContent.split("\n(?=[^\\}]*(?!\\{spec\\.version\\})(?:\\{|$))");
    }

    /**
     * Return the value of the first row where rowName is found
     */
    public static String getRow(String[] rows, String rowName) {
        for (String row : rows) {
            // Substring match, so the first row containing rowName anywhere wins and row order
            // matters.
            if (row.contains(rowName)) {
                // rowName is used as a regex here; this strips the name, the '=' and the
                // whitespace around them, leaving only the right-hand side.
                return row.replaceAll("\\s*" + rowName + "\\s*=\\s*", "");
            }
        }
        // No matching row gives "", which the callers treat as blank.
        return "";
    }

    /**
     * Return the name of the spec
     */
    public static String getNameRow(String[] rows) {
        String nameRow = getRowStringValue(rows, "spec.name");
        if (StringUtils.isBlank(nameRow)) {
            // The "s." form is only consulted when the "spec." form yields a blank value.
            nameRow = getRowStringValue(rows, "s.name");
        }
        // Remove ' and "
        return nameRow.replaceAll("'", "").replaceAll("\"", "");
    }

    /**
     * Return the version of the spec
     */
    public static String getVersionRow(String[] rows) {
        String versionRow = getRowStringValue(rows, "spec.version");
        if (StringUtils.isBlank(versionRow)) {
            versionRow = getRowStringValue(rows, "s.version");
        }
        // Remove ' and "
        return versionRow.replaceAll("'", "").replaceAll("\"", "");
    }

    /**
     * Return the string value of the first row where rowName is found
     */
    public static String getRowStringValue(String[] rows, String rowName) {
        String row = getRow(rows, rowName);
        return getRowStringValue(row);
    }

    private static String getRowStringValue(String row) {
        // When SIMPLE_STRING matches, its first group is the value; otherwise the stripped row is
        // returned as it stands.
        Matcher matcher = PodspecPatterns.SIMPLE_STRING.matcher(row);
        if (matcher.find()) {
            return matcher.group(1);
        }
        // Whitespace-only rows collapse to "" so callers' isBlank checks see them as missing.
        if (StringUtils.isNotBlank(row)) {
            return row;
        }
        return "";
    }

    public static String getLicenseRow(String[] rows) {
        for (String row : rows) {
            if (row.contains("spec.license") || row.contains("s.license")) {
                // Removes the assignment prefix, an optional opening brace and a trailing brace,
                // so "s.license = { :type => 'MIT', :file => 'LICENSE' }" becomes ":type => 'MIT',
                // :file => 'LICENSE'".
                return row.replaceAll("\\s*(?:s|spec)\\.license\\s*=\\s*\\{?\\s*", "")
                        .replaceAll("\\s*\\}?$", "");
            }
        }
        return "";
    }

    /**
     * Return multiple tokens split by ","
     */
    public static String[] getRowTokens(String sourceRow) {
        return sourceRow.split(",");
    }

    /**
     * Retrieve the licenses data from the podspec
     */
    public static void resolveSpecLicense(PodspecMetadata podspec, String[] rows) {
        String licenseRow = getLicenseRow(rows);
        // ":file" is tested before ":text", so a row holding both keys resolves as a file license.
        if (licenseRow.contains(":file")) {
            resolveSpecFileLicense(podspec, licenseRow);
        } else if (licenseRow.contains(":text")) {
            resolveSpecTextLicense(podspec, licenseRow);
        } else {
            resolveSpecSimpleLicense(podspec, licenseRow);
        }
    }

    /**
     * Retrieve simple licenses data from the podspec
     */
    private static void resolveSpecSimpleLicense(PodspecMetadata podspec, String licenseRow) {
        String[] tokens = PodspecUtils.getRowTokens(licenseRow);
        // The list is replaced on every call; tokens that don't match are only logged, so it can
        // end up empty.
        podspec.resolvedLicenses = Lists.newArrayList();
        for (String token : tokens) {
            Matcher licenseMatcher = PodspecPatterns.SPEC_LICENSE_SIMPLE.matcher(token);
            if (licenseMatcher.find()) {
                podspec.resolvedLicenses.add(licenseMatcher.group(1));
            } else {
                log.debug("Can't resolve license row: {}", licenseRow);
            }
        }
    }

    /**
     * Retrieve text licenses data from the podspec
     */
    private static void resolveSpecTextLicense(PodspecMetadata podspec, String licenseRow) {
        Matcher licenseMatcher = PodspecPatterns.SPEC_LICENSE_TEXT.matcher(licenseRow);
        if (licenseMatcher.find()) {
            // On no match resolvedLicenses is left as it was.
            podspec.resolvedLicenses = Lists.newArrayList(licenseMatcher.group(1));
        } else {
            log.debug("Can't resolve license row: {}", licenseRow);
        }
    }

    /**
     * Retrieve file licenses data from the podspec
     */
    private static void resolveSpecFileLicense(PodspecMetadata podspec, String licenseRow) {
        Matcher licenseMatcher = PodspecPatterns.SPEC_LICENSE_FILE.matcher(licenseRow);
        if (licenseMatcher.find()) {
            podspec.resolvedLicenses = Lists.newArrayList(licenseMatcher.group(1));
        } else {
            log.debug("Can't resolve license row: {}", licenseRow);
        }
    }

    /**
     * Retrieve git data from the podspec. filter out the source
     */
    public static void resolvePodspecSource(PodspecMetadata spec, boolean removeFromSpec) {
        // JSON podspecs are skipped, so their name, version and source fields are not set here.
        if (spec.isJson()) {
            return;
        }

        // Splits on every line break instead of getPodSpecRows, so the loop below must itself join
        // a source dictionary spread over several lines.
        String[] rows = spec.podspecContent.split("\\r?\\n");
        spec.name = getNameRow(rows);
        spec.version = getVersionRow(rows);

        boolean foundSource = false;
        StringBuilder specWithoutSource = new StringBuilder();
        StringBuilder sourceRow = new StringBuilder();

        for (String row : rows) {
            // A source row, but not a "source_files" row
            if ((row.contains("spec.source") || row.contains("s.source")) && !row.contains("source_files")) {
                foundSource = true;
                // Removes "s.source = {" so only the dictionary body is collected.
                row = row.replaceAll("\\s*(?:s|spec)\\.source\\s*=\\s*\\{\\s*", "").trim();
            }
            if (foundSource) {
                // Joined lines are separated by two spaces; a one-line source ending in '}' is
                // parsed at once. If no row ends with '}', every later row goes into sourceRow and
                // none reach specWithoutSource.
                sourceRow.append(row).append("  ");
                // End of the source dictionary '}'
                if (row.endsWith("}")) {
                    foundSource = false;
                    // Each source block is parsed as soon as it closes, so several blocks each
                    // update the spec.
                    resolvePodspecSourceComponents(spec, sourceRow.toString());
                }
                continue;
            }
            specWithoutSource.append(row).append("\n");
        }
        if (removeFromSpec) {
            // Each kept row ends with "\n", so "\r\n" endings are rewritten as "\n".
            spec.podspecContent = specWithoutSource.toString();
        }
    }

    /**
     * Retrieve git tag/branch data from the podspec entry
     */
    private static void resolvePodspecSourceComponents(PodspecMetadata spec, String row) {
        // Each comma-separated part is checked for all three keys, so one part can feed more than
        // one field.
        String[] rowParts = getSingleOrMultiLines(row);
        for (String rowPart : rowParts) {
            if (rowPart.contains(":git")) {
                CocoaPodsUtils.resolveGitSource(spec, rowPart);
            }
            if (rowPart.contains(":tag")) {
                resolveGitTag(spec, rowPart);
            }
            if (rowPart.contains(":branch")) {
                // A tag always wins: a branch is skipped once a tag is set, and a later tag
                // overwrites an earlier branch.
                if (StringUtils.isBlank(spec.gitTagOrBranch)) {
                    resolveGitBranch(spec, rowPart);
                }
            }
        }
    }

    /**
     * Return the row's lines. Multi-line spec is separated by "," while single line is a unique row
     */
    private static String[] getSingleOrMultiLines(String row) {
        String[] rowParts;
        if (row.contains(",")) {
            rowParts = row.split(",");
        } else {
            rowParts = new String[]{row};
        }
        return rowParts;
    }

    /**
     * Retrieve the branch name
     */
    private static void resolveGitBranch(PodspecMetadata spec, String row) {
        Matcher branchMatcher = PodspecPatterns.SPEC_SOURCE_BRANCH.matcher(row);
        if (branchMatcher.find()) {
            // Quotes and braces are stripped so only the bare branch name remains.
            spec.gitTagOrBranch = branchMatcher.group(1).replaceAll("'", "").replaceAll("\"", "")
                    .replaceAll("\\{", "").replaceAll("\\}", "").trim();
        } else {
            log.debug("Can't resolve branch: {}", row);
        }
    }

    /**
     * Retrieve the tag name
     */
    private static void resolveGitTag(PodspecMetadata spec, String row) {
        Matcher tagMatcher = PodspecPatterns.SPEC_SOURCE_TAG.matcher(row);
        if (tagMatcher.find()) {
            String tagVal = tagMatcher.group(1);
            // Relies on spec.version having been set before the source was parsed.
            if (tagVal.contains("spec.version") || tagVal.contains("s.version")) {
                // For example, "v#{s.version}" becomes "v1.2.0" and s.version.to_s becomes 1.2.0.
                tagVal = tagVal.replaceAll("#\\{(?:s|spec)\\.version(?:\\.to_s)?\\}|(?:s|spec)\\.version(?:\\.to_s)?",
                        Matcher.quoteReplacement(spec.version));
            }
            // Runs after version substitution, so "'v1.2.0'" ends as v1.2.0; quoteReplacement
            // keeps '$' or '\' in the version literal.
            tagVal = tagVal.replaceAll("'", "").replaceAll("\"", "")
                    .replaceAll("\\{", "").replaceAll("\\}", "").trim();
            spec.gitTagOrBranch = tagVal;
        } else {
            log.debug("Can't resolve tag: {}", row);
        }
    }
}

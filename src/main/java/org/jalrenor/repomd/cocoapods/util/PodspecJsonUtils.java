/*
 * Completes a PodspecMetadata bound from JSON. Git source fields come from a regex over the raw
 * JSON text, read line by line, while license and author values come from the map of properties
 * returned by any().
 */
package org.jalrenor.repomd.cocoapods.util;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.regex.Matcher;

import org.jalrenor.repomd.cocoapods.model.PodspecMetadata;

/**
 * Some utility code
 */
public class PodspecJsonUtils {

    public static void resolveJsonSourceContent(PodspecMetadata spec, String rawJson) {
        Matcher matcher = PodspecPatterns.JSON_SOURCE.matcher(rawJson);
        if (!matcher.find()) {
            return;
        }
        // Each line is tested for git, then tag, then branch; when both tag and branch lines are
        // present, the later one wins.
        String[] rows = matcher.group(0).split("\r?\n");
        for (String row : rows) {
            if (row.contains("\"git\"")) {
                CocoaPodsUtils.resolveGitSource(spec, trimRow(row, PodspecPatterns.JSON_GIT));
            } else if (row.contains("\"tag\"")) {
                spec.gitTagOrBranch = trimRow(row, PodspecPatterns.JSON_TAG);
            } else if (row.contains("\"branch\"")) {
                spec.gitTagOrBranch = trimRow(row, PodspecPatterns.JSON_BRANCH);
            }
        }
    }

    public static String trimRow(String row, String rowType) {
        // For example "tag": "1.2.0", loses its label, then its quotes with any surrounding
        // spaces, then the comma, leaving 1.2.0.
        return row.replaceFirst(rowType, "").replaceAll(PodspecPatterns.QUOTE_WHITE_SPACE, "").replaceAll(",", "").trim();
    }

    public static void resolveJsonLicense(PodspecMetadata spec) {
        if (spec.resolvedLicenses == null) {
            spec.resolvedLicenses = Lists.newArrayList();
        }
        Object license = spec.any().get("license");
        if (license != null) {
            // For a map, only the value under a key equal to type, in any case, is kept; any other
            // value, such as a plain string, is added in its toString form.
            if (license instanceof HashMap) {
                HashMap<String, String> licenseMap = (HashMap<String, String>) license;
                for (String key : licenseMap.keySet()) {
                    if (key.equalsIgnoreCase("type")) {
                        spec.resolvedLicenses.add(licenseMap.get(key));
                    }
                }
            } else {
                spec.resolvedLicenses.add(license.toString());
            }
        }
    }

    public static void resolveJsonAuthors(PodspecMetadata spec) {
        if (spec.resolvedAuthors == null) {
            spec.resolvedAuthors = Lists.newArrayList();
        }
        // authors takes precedence over author, and only one of them is added.
        if (spec.any().get("authors") != null) {
            spec.resolvedAuthors.add(spec.any().get("authors").toString());
        } else if (spec.any().get("author") != null) {
            spec.resolvedAuthors.add(spec.any().get("author").toString());
        }
    }


}

/*
 * Turns conaninfo text into ConanPackageMetadata in two passes. The first pass splits trimmed,
 * non-empty lines into named sections. The second pass maps known section names to typed fields:
 * settings and options become key/value pairs, full_requires is kept as raw lines, and recipe_hash
 * is joined into one string. Other sections are ignored, and the original text is always stored as
 * content.
 */
package org.jalrenor.repomd.conan.index;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.repomd.conan.exceptions.ConanInfoException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConanInfoParser {
    private static final Logger log = LoggerFactory.getLogger(ConanInfoParser.class);
    /**
     * Lines are collected under the most recent "[name]" header. A section is stored only when the
     * next header or the end of input closes it. Empty input yields an empty map.
     */
    private static Map<String, List<String>> getConanInfoSections(String text) throws ConanInfoException {
        String currentSection = null;
        List<String> sectionContents = new ArrayList<>();
        Map<String, List<String>> sections = new HashMap<>();

        try (Scanner scanner = new Scanner(text)) {
            while (scanner.hasNextLine()) {
                String currentLine = scanner.nextLine().trim();
                if (currentLine.isEmpty()) {
                    continue;
                }
                if (currentLine.startsWith("[") && currentLine.endsWith("]")) {
                    if (currentSection != null) {
                        // A repeated section name replaces the lines stored earlier under that
                        // name.
                        sections.put(currentSection, sectionContents);
                    }
                    currentSection = currentLine.substring(1, currentLine.length() - 1);
                    sectionContents = new ArrayList<>();
                } else {
                    // Any content line that appears before the first header makes the whole text
                    // invalid.
                    if (currentSection == null) {
                        throw new ConanInfoException("Invalid conaninfo.txt");
                    }

                    sectionContents.add(currentLine);
                }
            }
        }
        // Flushes the last open section, which no later header would close.
        if (currentSection != null) {
            sections.put(currentSection, sectionContents);
        }
        return sections;
    }

    /**
     * Sections missing from the text leave their fields null. For example, a text with no
     * "[options]" header returns metadata whose getOptions() is null, not an empty list.
     */
    public static ConanPackageMetadata parseMetadata(String text) throws ConanInfoException {
        ConanPackageMetadata data = new ConanPackageMetadata();
        Map<String, List<String>> sections = getConanInfoSections(text);
        data.setContent(text);

        // HashMap iteration order is arbitrary. Order is harmless here, because each section name
        // occurs once and sets a different field.
        for (String section : sections.keySet()) {
            List<String> lines = sections.get(section);

            switch (section) {
                case "settings":
                    data.setSettings(parseKeyValues(lines));
                    break;
                case "options":
                    data.setOptions(parseOptions(lines));
                    break;
                case "scope":
                    break;
                case "full_requires":
                    data.setFullRequires(lines);
                    break;
                case "recipe_hash":
                    // Lines are concatenated with no separator, so a hash split over several lines
                    // is rejoined into one value.
                    data.setRecipeHash( String.join("",lines));
                    break;
                case "env":
                    // Not using environment variables for the package
                    break;
                default:
                    break;
            }
        }
        return data;
    }

    /**
     * Splits each line at the first '=' only, so "os=Linux" gives ("os", "Linux") and "a=b=c"
     * gives ("a", "b=c"). A pair whose value is blank, as in "compiler.version=", is dropped. A
     * line with no '=' throws and fails the whole parse.
     */
    private static List<ConanPackageMetadata.Pair> parseKeyValues(List<String> lines) throws ConanInfoException {
        List<ConanPackageMetadata.Pair> result = new ArrayList<>();
        for (String line : lines) {
            String[] tokens = line.split("=", 2);
            if (tokens.length == 2) {
               String propName = tokens[0].trim();
               String value = tokens[1].trim();
                if (StringUtils.isNoneBlank(value)) {
                    result.add(new ConanPackageMetadata.Pair(propName, value));
                }
            } else {
                throw new ConanInfoException("Invalid conaninfo.txt format: " + line);
            }
        }
        return result;
    }

    /**
     * Keeps only options of the package itself. A key that holds ':', such as "zlib:shared=True",
     * belongs to a dependency and is logged and skipped.
     */
    private static List<ConanPackageMetadata.Pair> parseOptions(List<String> lines) throws ConanInfoException {
        List<ConanPackageMetadata.Pair> result = new ArrayList<>();
        for (ConanPackageMetadata.Pair option : parseKeyValues(lines)) {
            String[] subTokens = option.getKey().split(":", 2);
            if (subTokens.length == 1) {
                result.add(option);
            } else {
                log.debug("Options of dependencies like '{}' are not processed", option.getKey());
            }
        }
        return result;
    }
}

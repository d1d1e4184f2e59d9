/*
 * Holds one package's metadata as returned in package search results, built from a
 * ConanPackageMetadata. The constructor copies settings and options pairs into maps and requires
 * into a list, and takes the recipe hash and content. Jackson serializes it through the getters,
 * naming the requires list "requires" and the hash "recipe_hash".
 */
package org.jalrenor.repomd.conan.rest.conans;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import org.jalrenor.repomd.conan.index.ConanPackageMetadata;

/**
 * Lombok's all-args constructor skips the initialized final collections, so it takes only
 * recipeHash and content.
 */
@SuppressWarnings("unused")
@NoArgsConstructor
@AllArgsConstructor
public class SearchResultsPackageMetadata {
    /**
     * Pairs are copied in order, so a repeated setting key keeps the value of its last pair.
     */
    private final Map<String, String> settings = new HashMap<>();
    private final Map<String, String> options = new HashMap<>();
    private final List<String> fullRequires = new ArrayList<>();

    /**
     * Marked to be left out of the JSON output when null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String recipeHash;
    private String content;

    /**
     * Null settings, options or requires lists in the source are skipped, leaving the matching
     * collection empty rather than null.
     */
    public SearchResultsPackageMetadata(ConanPackageMetadata packageMetadata) {
        if (packageMetadata.getSettings() != null) {
            for (ConanPackageMetadata.Pair setting : packageMetadata.getSettings()) {
                addSetting(setting.getKey(), setting.getValue());
            }
        }
        if (packageMetadata.getOptions() != null) {
            for (ConanPackageMetadata.Pair option : packageMetadata.getOptions()) {
                addOption(option.getKey(), option.getValue());
            }
        }
        if (packageMetadata.getFullRequires() != null) {
            for (String require : packageMetadata.getFullRequires()) {
                addFullRequire(require);
            }
        }
        recipeHash = packageMetadata.getRecipeHash();
        content = packageMetadata.getContent();
    }

    /**
     * Returns a read-only view; the collections are filled only by the private add methods the
     * constructor calls.
     */
    public Map<String, String> getSettings() {
        return Collections.unmodifiableMap(settings);
    }

    public Map<String, String> getOptions() {
        return Collections.unmodifiableMap(options);
    }

    /**
     * Serialized under the name "requires" rather than the field name.
     */
    @JsonProperty("requires")
    public List<String> getFullRequires() {
        return Collections.unmodifiableList(fullRequires);
    }

    @JsonProperty("recipe_hash")
    public String getRecipeHash() {
        return recipeHash;
    }

    public String getContent() {
        return content;
    }

    /**
     * Put semantics: a later value for the same name replaces the earlier one.
     */
    private void addSetting(String name, String value) {
        settings.put(name, value);
    }

    private void addOption(String name, String value) {
        options.put(name, value);
    }

    /**
     * Appends in source order and keeps duplicates.
     */
    private void addFullRequire(String name) {
        fullRequires.add(name);
    }

}

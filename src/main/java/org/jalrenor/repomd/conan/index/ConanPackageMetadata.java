/*
 * Holds what ConanInfoParser extracts from conaninfo text, and serializes it to JSON via Jackson
 * annotations. Every field is null until its setter is called. The parser sets content always, and
 * the other fields only when their section is present. The nested Pair type keeps one setting or
 * option and serializes it as a compact two-element array instead of an object.
 */
package org.jalrenor.repomd.conan.index;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;
import java.util.List;

import org.jalrenor.repomd.PackageMetadata;

public class ConanPackageMetadata implements PackageMetadata {

    public static class Pair {
        private String key;
        private String value;

        public Pair(String k, String v) {
            key = k;
            value = v;
        }

        public String getValue() {
            return value;
        }

        public String getKey() {
            return key;
        }

        /**
         * Jackson writes a Pair as the array of its two parts, so ("os", "Linux") becomes
         * ["os","Linux"].
         */
        @JsonValue
        public List<String> getJson() {
            return Arrays.asList(key, value);
        }
    }

    private List<Pair> settings;
    private List<Pair> options;
    private List<String> fullRequires;
    private String recipeHash;
    /**
     * The raw conaninfo text that the other fields were parsed from.
     */
    private String content;

    public String getContent() {
        return content;
    }

    public List<Pair> getSettings() {
        return settings;
    }

    public List<Pair> getOptions() {
        return options;
    }

    /**
     * Exposed to JSON in snake_case, matching the conaninfo section name.
     */
    @JsonProperty("full_requires")
    public List<String> getFullRequires() {
        return fullRequires;
    }

    @JsonProperty("recipe_hash")
    public String getRecipeHash() {
        return recipeHash;
    }

    public void setSettings(List<Pair> value) {
        this.settings = value;
    }

    public void setOptions(List<Pair> value) {
        this.options = value;
    }

    public void setFullRequires(List<String> requires) {
        this.fullRequires = requires;
    }

    public void setRecipeHash(String value) {
        this.recipeHash = value;
    }

    public void setContent(String value) {
        this.content = value;
    }
}

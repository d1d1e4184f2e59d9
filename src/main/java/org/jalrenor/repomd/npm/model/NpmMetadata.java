package org.jalrenor.repomd.npm.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.jalrenor.repomd.PackageMetadata;

/**
 * The document of one package version (package.json plus "_id" and "dist"). Properties without a
 * field (dependencies, bin, deprecated, ...) are kept in {@link #any()} and written back as they are.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class NpmMetadata implements PackageMetadata {

    @JsonProperty("_id")
    public String id;
    public String name;
    public String version;
    public String description;
    public String homepage;
    public JsonNode maintainers;
    public JsonNode author;
    public JsonNode repository;
    public JsonNode keywords;
    public JsonNode contributors;
    public JsonNode bugs;
    public JsonNode license;
    public Dist dist;

    /**
     * The tarball's last modification time in ms; not stored in the documents.
     */
    @JsonIgnore
    public long lastModified;

    private final Map<String, Object> other = new LinkedHashMap<String, Object>();

    @JsonAnyGetter
    public Map<String, Object> any() {
        return other;
    }

    @JsonAnySetter
    public void set(String name, Object value) {
        other.put(name, value);
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public static class Dist {
        public String shasum;
        public String tarball;
        public String integrity;
    }
}

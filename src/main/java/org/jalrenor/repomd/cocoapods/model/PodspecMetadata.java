package org.jalrenor.repomd.cocoapods.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.jalrenor.repomd.PackageMetadata;

/**
 * A pod's spec: name and version, every other key of a .podspec.json kept in order, and what was
 * resolved from the spec (git source, licences, authors).
 */
public class PodspecMetadata implements PackageMetadata {
    public String name;
    public String version;

    @JsonIgnore
    public String gitOrg;
    @JsonIgnore
    public String gitRepo;
    @JsonIgnore
    public String gitTagOrBranch;
    /**
     * The original text of a .podspec; null for a .podspec.json.
     */
    @JsonIgnore
    public String podspecContent;
    @JsonIgnore
    public List<String> resolvedLicenses;
    @JsonIgnore
    public List<String> resolvedAuthors;

    private final Map<String, Object> other = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, Object> any() {
        return other;
    }

    @JsonAnySetter
    public void set(String key, Object value) {
        other.put(key, value);
    }

    @JsonIgnore
    public boolean isJson() {
        return podspecContent == null;
    }

    @JsonIgnore
    public boolean isValid() {
        return StringUtils.isNotBlank(name) && StringUtils.isNotBlank(version);
    }
}

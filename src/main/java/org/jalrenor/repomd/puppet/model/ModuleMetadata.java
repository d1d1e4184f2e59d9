/*
 * Jackson reads metadata.json into the private fields through @JsonProperty and ignores unknown
 * keys. The JSON fields have no setters. The three @JsonIgnore fields are neither read nor written
 * and can be set only through their setters. getDescription and getDependenciesAsList derive their
 * values; the other getters return the fields as read.
 */
package org.jalrenor.repomd.puppet.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.jalrenor.repomd.PackageMetadata;

/**
 * The metadata.json of a module. Endorsement, supported and module group are not part of it: the
 * indexer sets them from the artifact's attributes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({"name", "version", "author", "summary", "description", "license", "source", "project_page",
        "issues_url", "dependencies", "operatingsystem_support", "tags"})
public class ModuleMetadata implements PackageMetadata {

    @JsonProperty("name")
    private String name;

    @JsonProperty("version")
    private String version;

    @JsonProperty("author")
    private String author;

    @JsonProperty("summary")
    private String summary;

    @JsonProperty("description")
    private String description;

    @JsonProperty("license")
    private String license;

    @JsonProperty("source")
    private String source;

    @JsonProperty("project_page")
    private String projectPage;

    @JsonProperty("issues_url")
    private String issuesUrl;

    // Null when metadata.json has no "dependencies" key.
    @JsonProperty("dependencies")
    private List<Dependency> dependencies;

    @JsonProperty("operatingsystem_support")
    private List<OperatingSystemSupport> operatingSystemSupport;

    @JsonProperty("tags")
    private List<String> tags;

    // A Boolean, so it stays null until a setter is called.
    @JsonIgnore
    private Boolean supported;

    @JsonIgnore
    private String endorsement;

    @JsonIgnore
    private String moduleGroup;

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getAuthor() {
        return author;
    }

    public String getSummary() {
        return summary;
    }

    /**
     * The description, else the summary.
     */
    public String getDescription() {
        // Example: with only a summary, the summary is returned. With neither, the result is null.
        // An empty description string is returned as it is, because only null falls back.
        return description != null ? description : summary;
    }

    public String getLicense() {
        return license;
    }

    public String getSource() {
        return source;
    }

    public String getProjectPage() {
        return projectPage;
    }

    public String getIssuesUrl() {
        return issuesUrl;
    }

    public List<Dependency> getDependencies() {
        return dependencies;
    }

    /**
     * "name:version_requirement" for each dependency; empty when there are none.
     */
    @JsonIgnore
    public List<String> getDependenciesAsList() {
        List<String> list = new ArrayList<>();
        // Null dependencies give an empty list. Every call builds a new mutable list.
        if (dependencies != null) {
            for (Dependency dependency : dependencies) {
                // Example: name "foo-bar" with version_requirement ">= 4.0.0" gives "foo-bar:>=
                // 4.0.0". A missing requirement joins as "foo-bar:null".
                list.add(dependency.getName() + ":" + dependency.getVersionRequirement());
            }
        }
        return list;
    }

    public List<OperatingSystemSupport> getOperatingSystemSupport() {
        return operatingSystemSupport;
    }

    /**
     * Null when metadata.json has no tags.
     */
    public List<String> getTags() {
        return tags;
    }

    @JsonIgnore
    public Boolean getSupported() {
        return supported;
    }

    @JsonIgnore
    public void setSupported(Boolean supported) {
        this.supported = supported;
    }

    @JsonIgnore
    public String getEndorsement() {
        return endorsement;
    }

    @JsonIgnore
    public void setEndorsement(String endorsement) {
        this.endorsement = endorsement;
    }

    @JsonIgnore
    public String getModuleGroup() {
        return moduleGroup;
    }

    @JsonIgnore
    public void setModuleGroup(String moduleGroup) {
        this.moduleGroup = moduleGroup;
    }

    // One entry of "dependencies". Unknown keys are ignored, and Jackson fills the fields directly
    // since there are no setters.
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPropertyOrder({"name", "version_requirement"})
    public static class Dependency implements Serializable {

        @JsonProperty("name")
        private String name;

        @JsonProperty("version_requirement")
        private String versionRequirement;

        public String getName() {
            return name;
        }

        public String getVersionRequirement() {
            return versionRequirement;
        }
    }
}

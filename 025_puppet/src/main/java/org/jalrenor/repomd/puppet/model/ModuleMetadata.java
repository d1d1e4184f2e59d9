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

    @JsonProperty("dependencies")
    private List<Dependency> dependencies;

    @JsonProperty("operatingsystem_support")
    private List<OperatingSystemSupport> operatingSystemSupport;

    @JsonProperty("tags")
    private List<String> tags;

    @JsonIgnore
    private Boolean supported;

    @JsonIgnore
    private String endorsement;

    @JsonIgnore
    private String moduleGroup;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * The description, else the summary.
     */
    public String getDescription() {
        return description != null ? description : summary;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getProjectPage() {
        return projectPage;
    }

    public void setProjectPage(String projectPage) {
        this.projectPage = projectPage;
    }

    public String getIssuesUrl() {
        return issuesUrl;
    }

    public void setIssuesUrl(String issuesUrl) {
        this.issuesUrl = issuesUrl;
    }

    public List<Dependency> getDependencies() {
        return dependencies;
    }

    public void setDependencies(List<Dependency> dependencies) {
        this.dependencies = dependencies;
    }

    /**
     * "name:version_requirement" for each dependency; empty when there are none.
     */
    @JsonIgnore
    public List<String> getDependenciesAsList() {
        List<String> list = new ArrayList<>();
        if (dependencies != null) {
            for (Dependency dependency : dependencies) {
                list.add(dependency.getName() + ":" + dependency.getVersionRequirement());
            }
        }
        return list;
    }

    public List<OperatingSystemSupport> getOperatingSystemSupport() {
        return operatingSystemSupport;
    }

    public void setOperatingSystemSupport(List<OperatingSystemSupport> operatingSystemSupport) {
        this.operatingSystemSupport = operatingSystemSupport;
    }

    /**
     * Null when metadata.json has no tags.
     */
    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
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

        public void setName(String name) {
            this.name = name;
        }

        public String getVersionRequirement() {
            return versionRequirement;
        }

        public void setVersionRequirement(String versionRequirement) {
            this.versionRequirement = versionRequirement;
        }
    }
}

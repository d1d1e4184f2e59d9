/*
 * Jackson bean for one module in the search result. Its own properties plus uri, slug, supported
 * and created_at from ModuleBase make up the @JsonPropertyOrder list, which interleaves inherited
 * and own properties. Inclusion.ALWAYS writes unset object properties as null instead of dropping
 * them.
 */
package org.jalrenor.repomd.puppet.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A module as the v3 modules search gives it.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.ALWAYS)
@JsonPropertyOrder({"uri", "slug", "name", "downloads", "created_at", "updated_at", "supported", "endorsement",
        "module_group", "owner", "current_release", "releases", "feedback_score", "homepage_url",
        "issues_url"})
public class Module extends ModuleBase {

    @JsonProperty("name")
    private String name;

    // A primitive, so it is written as 0 rather than null when never set.
    @JsonProperty("downloads")
    private long downloads;

    @JsonProperty("updated_at")
    private String updatedAt;

    @JsonProperty("endorsement")
    private String endorsement;

    // Not read from metadata.json; compare the matching ignored field in ModuleMetadata.
    @JsonProperty("module_group")
    private String moduleGroup;

    // A full Owner object, the same type nested in ModuleMinor.
    @JsonProperty("owner")
    private Owner owner;

    // The complete Release, with its own nested module summary and metadata.
    @JsonProperty("current_release")
    private Release currentRelease;

    // Holds the short ReleaseMinor form, unlike currentRelease.
    @JsonProperty("releases")
    private List<ReleaseMinor> releases;

    // A primitive int, so it is written as 0 when never set.
    @JsonProperty("feedback_score")
    private int feedbackScore;

    @JsonProperty("homepage_url")
    private String homepageUrl;

    @JsonProperty("issues_url")
    private String issuesUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDownloads() {
        return downloads;
    }

    public void setDownloads(long downloads) {
        this.downloads = downloads;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getEndorsement() {
        return endorsement;
    }

    public void setEndorsement(String endorsement) {
        this.endorsement = endorsement;
    }

    public String getModuleGroup() {
        return moduleGroup;
    }

    public void setModuleGroup(String moduleGroup) {
        this.moduleGroup = moduleGroup;
    }

    public Owner getOwner() {
        return owner;
    }

    public void setOwner(Owner owner) {
        this.owner = owner;
    }

    public Release getCurrentRelease() {
        return currentRelease;
    }

    public void setCurrentRelease(Release currentRelease) {
        this.currentRelease = currentRelease;
    }

    public List<ReleaseMinor> getReleases() {
        return releases;
    }

    public void setReleases(List<ReleaseMinor> releases) {
        this.releases = releases;
    }

    public int getFeedbackScore() {
        return feedbackScore;
    }

    public void setFeedbackScore(int feedbackScore) {
        this.feedbackScore = feedbackScore;
    }

    public String getHomepageUrl() {
        return homepageUrl;
    }

    public void setHomepageUrl(String homepageUrl) {
        this.homepageUrl = homepageUrl;
    }

    public String getIssuesUrl() {
        return issuesUrl;
    }

    public void setIssuesUrl(String issuesUrl) {
        this.issuesUrl = issuesUrl;
    }
}

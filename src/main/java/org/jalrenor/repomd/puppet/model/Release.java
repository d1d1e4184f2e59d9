/*
 * Jackson bean for one module release. Its own fields plus uri, slug, supported and created_at
 * from ModuleBase make up the property order. Unknown JSON keys are ignored on read, and unset
 * properties are written as null. compareTo passes the two version strings to
 * PuppetUtils.compareSemanticVersions, so sorting a list of releases orders them by version string
 * rather than by creation time.
 */
package org.jalrenor.repomd.puppet.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.jalrenor.repomd.puppet.util.PuppetUtils;

/**
 * One release of a module as the v3 API gives it; ordered by semantic version.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.ALWAYS)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({"uri", "slug", "module", "version", "metadata", "tags", "supported", "file_uri", "file_size",
        "file_md5", "downloads", "license", "validation_score", "created_at", "updated_at", "deleted_at",
        "deleted_for", "changelog", "readme"})
public class Release extends ModuleBase implements Comparable<Release> {

    // The short module form, not a full Module, is nested here.
    @JsonProperty("module")
    private ModuleMinor module;

    @JsonProperty("version")
    private String version;

    // The parsed metadata.json. Its ignored fields (supported, endorsement, module group) do not
    // appear inside it; the release's own supported comes from ModuleBase.
    @JsonProperty("metadata")
    private ModuleMetadata metadata;

    // Kept separately from metadata.tags and set independently of them.
    @JsonProperty("tags")
    private List<String> tags;

    @JsonProperty("file_uri")
    private String fileUri;

    // A primitive long, so it is written as 0 rather than null when unknown.
    @JsonProperty("file_size")
    private long fileSize;

    @JsonProperty("file_md5")
    private String fileMd5;

    // Also a primitive and 0 by default, like Module.downloads.
    @JsonProperty("downloads")
    private long downloads;

    @JsonProperty("license")
    private String license;

    // A primitive int, so it is written as 0 when never set.
    @JsonProperty("validation_score")
    private int validationScore;

    @JsonProperty("updated_at")
    private String updatedAt;

    // With Inclusion.ALWAYS, this and deleted_for appear as null when unset.
    @JsonProperty("deleted_at")
    private String deletedAt;

    @JsonProperty("deleted_for")
    private String deletedFor;

    @JsonProperty("changelog")
    private String changelog;

    @JsonProperty("readme")
    private String readme;

    public ModuleMinor getModule() {
        return module;
    }

    public void setModule(ModuleMinor module) {
        this.module = module;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public ModuleMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(ModuleMetadata metadata) {
        this.metadata = metadata;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public String getFileUri() {
        return fileUri;
    }

    public void setFileUri(String fileUri) {
        this.fileUri = fileUri;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public long getDownloads() {
        return downloads;
    }

    public void setDownloads(long downloads) {
        this.downloads = downloads;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public int getValidationScore() {
        return validationScore;
    }

    public void setValidationScore(int validationScore) {
        this.validationScore = validationScore;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }

    public String getDeletedFor() {
        return deletedFor;
    }

    public void setDeletedFor(String deletedFor) {
        this.deletedFor = deletedFor;
    }

    public String getChangelog() {
        return changelog;
    }

    public void setChangelog(String changelog) {
        this.changelog = changelog;
    }

    public String getReadme() {
        return readme;
    }

    public void setReadme(String readme) {
        this.readme = readme;
    }

    @Override
    public int compareTo(Release other) {
        // Returns the result of compareSemanticVersions unchanged, and null versions go to that
        // method as they are. equals is not overridden, so two distinct releases with the same
        // version compare as 0 yet are not equal; a sorted set keeps only one of them.
        return PuppetUtils.compareSemanticVersions(this.getVersion(), other.getVersion());
    }
}

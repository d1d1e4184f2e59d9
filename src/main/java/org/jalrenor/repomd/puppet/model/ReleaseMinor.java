/*
 * Holds one release's version, file location, file size and deletion time as a JSON object whose
 * keys follow the listed order, with null values written too; instances sort by their version
 * string.
 */
package org.jalrenor.repomd.puppet.model;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.jalrenor.repomd.puppet.util.PuppetUtils;

@JsonSerialize(include = JsonSerialize.Inclusion.ALWAYS)
@JsonPropertyOrder({"uri", "slug", "version", "supported", "created_at","deleted_at", "file_uri","file_size"})
public class ReleaseMinor extends ModuleBase implements Comparable<ReleaseMinor> {

    @JsonProperty("deleted_at")
    private String deletedAt;

    @JsonProperty("version")
    private String version;

    @JsonProperty("file_uri")
    private String fileUri;

    // fileSize is a primitive long, so an unset size is written as 0 rather than null.
    @JsonProperty("file_size")
    private long fileSize;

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

    public String getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    // Ordering is left to PuppetUtils.compareSemanticVersions on the two version strings, so its
    // handling of null or malformed versions decides the result here.
    @Override
    public int compareTo(ReleaseMinor other) {
        return PuppetUtils.compareSemanticVersions(this.getVersion(), other.getVersion());
    }
}

/*
 * Holds the uri, slug, supported and created_at properties that Module and Release inherit. Each
 * subclass's property order list places them among its own properties.
 */
package org.jalrenor.repomd.puppet.model;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The properties that modules and releases share.
 */
public abstract class ModuleBase {

    @JsonProperty("uri")
    private String uri;

    @JsonProperty("slug")
    private String slug;

    /**
     * A Boolean object, so an unknown value stays null instead of becoming false.
     */
    @JsonProperty("supported")
    private Boolean supported;

    @JsonProperty("created_at")
    private String createdAt;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public Boolean getSupported() {
        return supported;
    }

    public void setSupported(Boolean supported) {
        this.supported = supported;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }
}

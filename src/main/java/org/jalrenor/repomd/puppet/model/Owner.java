/*
 * Bean for a module's owner, nested in Module and ModuleMinor. Jackson writes uri, slug, username
 * and gravatar_id in that order.
 */
package org.jalrenor.repomd.puppet.model;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * ALWAYS writes an unset property as null instead of leaving it out.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.ALWAYS)
@JsonPropertyOrder({"uri", "slug", "username", "gravatar_id"})
public class Owner {

    @JsonProperty("uri")
    private String uri;

    @JsonProperty("slug")
    private String slug;

    @JsonProperty("username")
    private String username;

    // Passed through as a string; nothing here computes it.
    @JsonProperty("gravatar_id")
    private String gravatarId;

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

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getGravatarId() {
        return gravatarId;
    }

    public void setGravatarId(String gravatarId) {
        this.gravatarId = gravatarId;
    }
}

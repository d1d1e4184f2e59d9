/*
 * Short module reference (uri, slug, name, owner) used as the "module" property of a Release. A
 * plain bean that Jackson writes in the listed order, including null values.
 */
package org.jalrenor.repomd.puppet.model;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The short form of a module inside a release.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.ALWAYS)
@JsonPropertyOrder({"uri", "slug", "name", "owner"})
public class ModuleMinor {

    // Unlike Module, this does not extend ModuleBase, so it declares uri and slug itself.
    @JsonProperty("uri")
    private String uri;

    @JsonProperty("slug")
    private String slug;

    @JsonProperty("name")
    private String name;

    // The same Owner type that Module carries.
    @JsonProperty("owner")
    private Owner owner;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Owner getOwner() {
        return owner;
    }

    public void setOwner(Owner owner) {
        this.owner = owner;
    }
}

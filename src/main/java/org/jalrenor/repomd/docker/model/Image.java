package org.jalrenor.repomd.docker.model;

import java.util.Objects;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One entry of a repository's image list, written as {"id":"..."}; equal by id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Image {

    public String id;

    @Override
    public boolean equals(Object o) {
        return o instanceof Image && Objects.equals(id, ((Image) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}

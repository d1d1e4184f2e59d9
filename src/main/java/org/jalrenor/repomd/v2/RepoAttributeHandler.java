package org.jalrenor.repomd.v2;

import java.util.Map;

import javax.annotation.Nullable;

public interface RepoAttributeHandler {

    @Nullable
    Object getAttribute(String repoKey, String path, String key);

    /**
     * Sets each entry; a null value removes that key.
     */
    void setAttributes(String repoKey, String path, Map<String, String> attributes);
}

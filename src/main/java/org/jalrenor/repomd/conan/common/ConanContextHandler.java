package org.jalrenor.repomd.conan.common;

import lombok.NonNull;

import org.jalrenor.repomd.v2.RepoWorkContext;

/**
 * Provides the work context used by Conan flows.
 */
public interface ConanContextHandler {

    /**
     * Returns the request/response context used by generic repomd flows.
     */
    @NonNull
    RepoWorkContext getContext();
}

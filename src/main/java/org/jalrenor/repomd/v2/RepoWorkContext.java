package org.jalrenor.repomd.v2;

import javax.annotation.Nullable;

/**
 * Work context of the key-addressed storage: the repository, the indexed folder, request
 * parameters and system mode.
 */
public interface RepoWorkContext {

    String getRepoKey();

    String getContextPath();

    @Nullable
    Object getParam(String name);

    void setSystem();

    void unsetSystem();

    void doAsSystem(Runnable runnable);
}

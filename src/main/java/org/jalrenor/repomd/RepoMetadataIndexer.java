/*
 * Indexes a repo's metadata, driven by an array of index events that may be null.
 */
package org.jalrenor.repomd;

import javax.annotation.Nullable;

public interface RepoMetadataIndexer<C extends WorkContext, I extends IndexEvent> {

    void index(Repo<C> repo, @Nullable I[] indexEvents);
}

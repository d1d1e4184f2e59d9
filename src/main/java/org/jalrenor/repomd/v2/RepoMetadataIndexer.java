/*
 * Indexes metadata within a repository work context for optional index events.
 */
package org.jalrenor.repomd.v2;

import javax.annotation.Nullable;

import org.jalrenor.repomd.IndexEvent;

public interface RepoMetadataIndexer<I extends IndexEvent> {

    void index(RepoWorkContext context, @Nullable I[] indexEvents);
}

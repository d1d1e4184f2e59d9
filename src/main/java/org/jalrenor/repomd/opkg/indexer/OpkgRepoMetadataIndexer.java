/*
 * Binds the generic repository metadata indexer to the Opkg work context and to Opkg index events.
 */
package org.jalrenor.repomd.opkg.indexer;

import org.jalrenor.repomd.RepoMetadataIndexer;
import org.jalrenor.repomd.opkg.OpkgRepoWorkContext;
import org.jalrenor.repomd.opkg.event.OpkgIndexEvent;

public interface OpkgRepoMetadataIndexer extends RepoMetadataIndexer<OpkgRepoWorkContext, OpkgIndexEvent> {
}

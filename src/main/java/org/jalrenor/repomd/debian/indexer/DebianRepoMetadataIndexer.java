/*
 * Binds the generic metadata indexer contract to a Debian repository work context and Debian index
 * events.
 */
package org.jalrenor.repomd.debian.indexer;

import org.jalrenor.repomd.RepoMetadataIndexer;
import org.jalrenor.repomd.debian.DebianRepoWorkContext;
import org.jalrenor.repomd.debian.event.DebianIndexEvent;

public interface DebianRepoMetadataIndexer extends RepoMetadataIndexer< DebianRepoWorkContext, DebianIndexEvent > {}

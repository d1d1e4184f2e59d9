package org.talleto.host.opkg;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.opkg.event.OpkgArtifactIndexEvent;
import org.jalrenor.repomd.opkg.event.OpkgIndexEvent;
import org.jalrenor.repomd.opkg.indexer.OpkgTrivialMetadataIndexer;
import org.talleto.host.HostFormat;
import org.talleto.host.HostUser;
import org.talleto.host.HostWorkContext;
import org.talleto.host.RepoView;
import org.talleto.host.Storage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server stand-in: the Opkg format. No REST mount; after an .ipk is deployed or deleted the feed
 * of its folder is indexed again. No metadata cache.
 */
public class OpkgFormat implements HostFormat {

    private static final Logger log = LoggerFactory.getLogger(OpkgFormat.class);

    @Override
    public String type() {
        return "opkg";
    }

    @Override
    public HostWorkContext newContext(Storage storage, String repoKey, HostUser user) {
        return new OpkgHostContext(storage, repoKey, user);
    }

    @Override
    public void afterStore(RepoView<?> repo, String path) {
        if (path.endsWith(".ipk")) {
            index(repo, new OpkgArtifactIndexEvent(repo.artifact(path)));
        }
    }

    @Override
    public Object beforeDelete(RepoView<?> repo, String path) {
        return path.endsWith(".ipk") ? new OpkgArtifactIndexEvent(repo.artifact(path)) : null;
    }

    @Override
    public void afterDelete(RepoView<?> repo, String path, Object before) {
        if (before != null) {
            index(repo, (OpkgIndexEvent) before);
        }
    }

    @SuppressWarnings("unchecked")
    private static void index(RepoView<?> repo, OpkgIndexEvent event) {
        repo.getWorkContext().setSystem();
        try {
            new OpkgTrivialMetadataIndexer(null).index((Repo) repo, new OpkgIndexEvent[]{event});
        } catch (RuntimeException e) {
            log.error("Indexing Opkg repository {} failed: {}", repo.getId(), e.getMessage(), e);
        } finally {
            repo.getWorkContext().unsetSystem();
        }
    }
}

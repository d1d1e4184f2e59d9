package org.talleto.host.cocoapods;

import java.util.List;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.IndexEvent;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.cocoapods.CocoaPodsMetadataIndexer;
import org.jalrenor.repomd.cocoapods.util.CocoaPodsConstants;
import org.talleto.host.HostFormat;
import org.talleto.host.HostUser;
import org.talleto.host.HostWorkContext;
import org.talleto.host.RepoView;
import org.talleto.host.Storage;

/**
 * Server stand-in: the CocoaPods format. No REST mount; after a pod archive is deployed (not one
 * under .specs) the indexer sets its attributes and writes its .specs entry. The indexer's own
 * writes do not come here, and nothing runs on delete.
 */
public class CocoaPodsFormat implements HostFormat {

    private static final List<String> POD_ARCHIVES = List.of(".tar.gz", ".tgz", ".tar.bz2", ".tbz", ".zip", ".tar");

    @Override
    public String type() {
        return "cocoapods";
    }

    @Override
    public HostWorkContext newContext(Storage storage, String repoKey, HostUser user) {
        return new CocoaPodsHostContext(storage, repoKey, user);
    }

    @Override
    public void afterStore(RepoView<?> repo, String path) {
        if (path.startsWith(CocoaPodsConstants.SPECS_PATH + "/") || POD_ARCHIVES.stream().noneMatch(path::endsWith)) {
            return;
        }
        Artifact artifact = repo.artifact(path);
        if (artifact != null) {
            new CocoaPodsMetadataIndexer().index((Repo) repo, new IndexEvent[]{new IndexEvent.Add(artifact)});
        }
    }
}

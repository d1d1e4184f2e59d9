package org.talleto.host.bower;

import java.util.List;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.IndexEvent;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.bower.BowerMetadataIndexer;
import org.jalrenor.repomd.bower.util.BowerUtils;
import org.talleto.host.HostFormat;
import org.talleto.host.HostUser;
import org.talleto.host.HostWorkContext;
import org.talleto.host.RepoView;
import org.talleto.host.Storage;

/**
 * Server stand-in: the bower format. After a package archive is deployed the bower indexer sets
 * bower.name and bower.version on it; nothing runs on delete.
 */
public class BowerFormat implements HostFormat {

    @Override
    public String type() {
        return "bower";
    }

    @Override
    public List<Class<?>> restResources() {
        return List.of(BowerRoot.class);
    }

    @Override
    public HostWorkContext newContext(Storage storage, String repoKey, HostUser user) {
        return new BowerHostContext(storage, repoKey, user);
    }

    @Override
    public void afterStore(RepoView<?> repo, String path) {
        Artifact artifact = repo.artifact(path);
        if (artifact != null && BowerUtils.isBowerFile(path)) {
            new BowerMetadataIndexer().index((Repo) repo, new IndexEvent[]{new IndexEvent.Add(artifact)});
        }
    }
}

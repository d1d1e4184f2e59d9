package org.talleto.host.nuget;

import java.util.List;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.IndexEvent;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.nuget.NuGetMetadataIndexer;
import org.jalrenor.repomd.nuget.rest.NuGetFeedWriter;
import org.talleto.host.HostFormat;
import org.talleto.host.HostUser;
import org.talleto.host.HostWorkContext;
import org.talleto.host.RepoView;
import org.talleto.host.Storage;

/**
 * Server stand-in: the NuGet format. After a .nupkg is stored (push or generic deploy) the indexer
 * writes its nuget.* attributes; a delete needs nothing, the feed reads the stored packages.
 */
public class NuGetFormat implements HostFormat {

    @Override
    public String type() {
        return "nuget";
    }

    /** The root resource and the Atom writer of the feeds (a provider). */
    @Override
    public List<Class<?>> restResources() {
        return List.of(NuGetRoot.class, NuGetFeedWriter.class);
    }

    @Override
    public HostWorkContext newContext(Storage storage, String repoKey, HostUser user) {
        return new NuGetHostContext(storage, repoKey, user);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void afterStore(RepoView<?> repo, String path) {
        Artifact artifact = repo.artifact(path);
        if (artifact != null && path.toLowerCase().endsWith(".nupkg")) {
            new NuGetMetadataIndexer().index((Repo) repo, new IndexEvent[]{new IndexEvent.Add(artifact)});
        }
    }
}

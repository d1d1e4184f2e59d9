package org.talleto.host.conan;

import java.util.ArrayList;
import java.util.List;

import org.glassfish.jersey.server.filter.RolesAllowedDynamicFeature;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.IndexEvent;
import org.jalrenor.repomd.conan.v2.index.ConanIndexEvent;
import org.jalrenor.repomd.conan.v2.index.ConanMetadataIndexer;
import org.talleto.host.HostFormat;
import org.talleto.host.HostUser;
import org.talleto.host.HostWorkContext;
import org.talleto.host.RepoView;
import org.talleto.host.Storage;

/**
 * Server stand-in: the conan format (Jersey 3, /api/conan/KEY). Every .timestamp written or
 * deleted, whatever the way, updates the revision index (index.json) of its recipe or package.
 */
public class ConanFormat implements HostFormat {

    private static final String TIMESTAMP = ".timestamp";

    @Override
    public String type() {
        return "conan";
    }

    @Override
    public List<Class<?>> jakartaResources() {
        return List.of(ConanRoot.class, RolesAllowedDynamicFeature.class);
    }

    @Override
    public HostWorkContext newContext(Storage storage, String repoKey, HostUser user) {
        return new ConanHostContext(storage, repoKey, user);
    }

    @Override
    public void afterWrite(RepoView<?> repo, String path) {
        afterStore(repo, path);
    }

    @Override
    public void afterStore(RepoView<?> repo, String path) {
        if (path.endsWith("/" + TIMESTAMP)) {
            index(repo, new ConanIndexEvent.Add(repo.storage().artifactOf(repo.getId(), path)));
        }
    }

    /** The .timestamp files that the delete removes, collected before it. */
    @Override
    public Object beforeDelete(RepoView<?> repo, String path) {
        List<Artifact> timestamps = new ArrayList<>(repo.storage().findByName(repo.getId(), path, TIMESTAMP));
        if (path.endsWith("/" + TIMESTAMP) && repo.artifact(path) != null) {
            timestamps.add(repo.artifact(path));
        }
        return timestamps;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void afterDelete(RepoView<?> repo, String path, Object beforeDelete) {
        ((List<Artifact>) beforeDelete).forEach(timestamp -> index(repo, new ConanIndexEvent.Remove(timestamp)));
    }

    private static void index(RepoView<?> repo, ConanIndexEvent event) {
        String indexFolder = indexFolder(event.getArtifact().getPath());
        if (indexFolder == null) {
            return;
        }
        ConanHostContext context = new ConanHostContext(repo.storage(), repo.getId(), repo.user());
        context.setContextPath(indexFolder);
        new ConanMetadataIndexer(new ConanRepoService(repo.storage().repo(context)))
                .index(context, new IndexEvent[]{event});
    }

    /**
     * u/n/v/c/rrev/.timestamp gives u/n/v/c; u/n/v/c/rrev/package/pkgId/prev/.timestamp gives
     * u/n/v/c/rrev/package/pkgId; other paths have no index.
     */
    static String indexFolder(String timestampPath) {
        String[] elements = timestampPath.split("/");
        if (elements.length == 6) {
            return String.join("/", List.of(elements).subList(0, 4));
        }
        if (elements.length == 9 && "package".equals(elements[5])) {
            return String.join("/", List.of(elements).subList(0, 7));
        }
        return null;
    }
}

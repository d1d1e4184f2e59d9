package org.talleto.host.debian;

import java.util.ArrayList;
import java.util.List;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.debian.DebianRepoWorkContext;
import org.jalrenor.repomd.debian.event.DebianArtifactDistributionCoordinates;
import org.jalrenor.repomd.debian.event.DebianIndexEvent;
import org.jalrenor.repomd.debian.indexer.DebianAutomaticRepoMetadataIndexer;
import org.jalrenor.repomd.debian.indexer.DebianRepoMetadataIndexerFactory;
import org.jalrenor.repomd.debian.indexer.DebianTrivialRepoMetadataIndexer;
import org.talleto.host.HostFormat;
import org.talleto.host.HostUser;
import org.talleto.host.HostWorkContext;
import org.talleto.host.RepoView;
import org.talleto.host.Storage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server stand-in: the Debian format. No REST mount; after a .deb is deployed or deleted the
 * repository's indexer runs, by the setting {@code debian.<key>.layout}: {@code trivial} (a full
 * flat index) or {@code automatic} (default; one event per distribution, component and
 * architecture of the file). When the other layout's index is found, it is removed first and the
 * new layout is indexed in full. No metadata cache: each run reads the packages it needs.
 */
public class DebianFormat implements HostFormat {

    private static final Logger log = LoggerFactory.getLogger(DebianFormat.class);

    @Override
    public String type() {
        return "debian";
    }

    @Override
    public HostWorkContext newContext(Storage storage, String repoKey, HostUser user) {
        return new DebianHostContext(storage, repoKey, user);
    }

    @Override
    public void afterStore(RepoView<?> repo, String path) {
        if (path.endsWith(".deb")) {
            index(repo, coordinates(repo, path));
        }
    }

    @Override
    public Object beforeDelete(RepoView<?> repo, String path) {
        return path.endsWith(".deb") ? coordinates(repo, path) : null;
    }

    @Override
    public void afterDelete(RepoView<?> repo, String path, Object before) {
        if (before != null) {
            index(repo, (DebianArtifactDistributionCoordinates) before);
        }
    }

    private static DebianArtifactDistributionCoordinates coordinates(RepoView<?> repo, String path) {
        return ((DebianHostContext) repo.getWorkContext()).getDebDistributionCoordinates(repo.artifact(path));
    }

    @SuppressWarnings("unchecked")
    private static void index(RepoView<?> view, DebianArtifactDistributionCoordinates coordinates) {
        Repo<DebianRepoWorkContext> repo = (Repo) view;
        boolean trivial = "trivial".equalsIgnoreCase(view.storage().settings().get("debian." + view.getId() + ".layout"));
        view.getWorkContext().setSystem();
        try {
            if (trivial) {
                if (repo.exists("dists")) {
                    new DebianAutomaticRepoMetadataIndexer(null).delete(repo);
                }
                DebianRepoMetadataIndexerFactory.TRIVIAL.create(null).index(repo, null);
            } else if (repo.exists("Release") || repo.exists("Packages")) {
                new DebianTrivialRepoMetadataIndexer(null).delete(repo);
                DebianRepoMetadataIndexerFactory.AUTOMATIC.create(null).index(repo, null);
            } else if (coordinates.isValid()) {
                List<DebianIndexEvent> events = new ArrayList<>();
                for (String distribution : coordinates.getDistributions()) {
                    for (String component : coordinates.getComponents()) {
                        for (String architecture : coordinates.getArchitectures()) {
                            events.add(new DebianIndexEvent(distribution, component, architecture));
                        }
                    }
                }
                DebianRepoMetadataIndexerFactory.AUTOMATIC.create(null).index(repo, events.toArray(new DebianIndexEvent[0]));
            } else {
                log.warn("No valid distribution coordinates on a package of {}: {}; it is stored, not listed",
                        view.getId(), coordinates);
            }
        } catch (RuntimeException e) {
            log.error("Indexing Debian repository {} failed: {}", view.getId(), e.getMessage(), e);
        } finally {
            view.getWorkContext().unsetSystem();
        }
    }
}

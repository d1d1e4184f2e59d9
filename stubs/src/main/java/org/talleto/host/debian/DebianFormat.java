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
import org.talleto.host.FileArtifact;
import org.talleto.host.HostFormat;
import org.talleto.host.HostUser;
import org.talleto.host.HostWorkContext;
import org.talleto.host.RepoView;
import org.talleto.host.Storage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server stand-in: the Debian format. No REST mount; after a .deb is deployed or deleted (or a
 * folder holding some) the repository's indexer runs, by the setting {@code debian.<key>.layout}:
 * {@code trivial} (a full flat index) or {@code automatic} (default; one event per distribution,
 * component and architecture of each file, and of the file a deploy replaced). When the other
 * layout's index is found, it is removed first and the new layout is indexed in full. No metadata
 * cache: each run reads the packages it needs.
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

    /** The coordinates of the .deb that the upload replaces, so that its old indexes drop it. */
    @Override
    public Object beforeStore(RepoView<?> repo, String path) {
        return beforeDelete(repo, path);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterStore(RepoView<?> repo, String path, Object replaced) {
        if (path.endsWith(".deb")) {
            List<DebianArtifactDistributionCoordinates> coordinates = new ArrayList<>();
            if (replaced != null) {
                coordinates.addAll((List<DebianArtifactDistributionCoordinates>) replaced);
            }
            coordinates.add(coordinates(repo, path));
            index(repo, coordinates);
        }
    }

    /** The coordinates of the .deb deleted, or of every .deb below the deleted folder; null when none. */
    @Override
    public Object beforeDelete(RepoView<?> repo, String path) {
        List<DebianArtifactDistributionCoordinates> coordinates = new ArrayList<>();
        if (path.endsWith(".deb")) {
            coordinates.add(coordinates(repo, path));
        } else {
            for (FileArtifact deb : repo.storage().findByName(repo.getId(), path, "*.deb")) {
                coordinates.add(coordinates(repo, deb.getPath()));
            }
        }
        return coordinates.isEmpty() ? null : coordinates;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterDelete(RepoView<?> repo, String path, Object before) {
        if (before != null) {
            index(repo, (List<DebianArtifactDistributionCoordinates>) before);
        }
    }

    private static DebianArtifactDistributionCoordinates coordinates(RepoView<?> repo, String path) {
        return ((DebianHostContext) repo.getWorkContext()).getDebDistributionCoordinates(repo.artifact(path));
    }

    @SuppressWarnings("unchecked")
    private static void index(RepoView<?> view, List<DebianArtifactDistributionCoordinates> all) {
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
            } else {
                List<DebianIndexEvent> events = new ArrayList<>();
                for (DebianArtifactDistributionCoordinates coordinates : all) {
                    if (!coordinates.isValid()) {
                        log.warn("No valid distribution coordinates on a package of {}: {}; it is stored, not listed",
                                view.getId(), coordinates);
                        continue;
                    }
                    for (String distribution : coordinates.getDistributions()) {
                        for (String component : coordinates.getComponents()) {
                            for (String architecture : coordinates.getArchitectures()) {
                                events.add(new DebianIndexEvent(distribution, component, architecture));
                            }
                        }
                    }
                }
                if (!events.isEmpty()) {
                    DebianRepoMetadataIndexerFactory.AUTOMATIC.create(null).index(repo, events.toArray(new DebianIndexEvent[0]));
                }
            }
        } catch (RuntimeException e) {
            log.error("Indexing Debian repository {} failed: {}", view.getId(), e.getMessage(), e);
        } finally {
            view.getWorkContext().unsetSystem();
        }
    }
}

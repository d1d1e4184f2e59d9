/*
 * Keeps a Conan index JSON file, a list of revisions with timestamps, in step with repository
 * events. index runs the work as the system user. Each Add or Remove event reads the index file,
 * changes the in-memory ConanRevisionsList and writes it back. An Index event rebuilds lists from
 * scratch by scanning *.timestamp artifacts and grouping them by the directory two levels above
 * each artifact. Writes are skipped when the new JSON hashes the same as the stored file, and an
 * empty list deletes the file instead. Revisions are matched on their revision string only, and an
 * existing entry is removed before it is added again.
 */
package org.jalrenor.repomd.conan.v2.index;

import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nullable;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.common.ExceptionLogUtils;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.common.iostreams.in.StringInputStream;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.IndexEvent;
import org.jalrenor.repomd.conan.common.ConanPathType;
import org.jalrenor.repomd.conan.common.ConanPaths;
import org.jalrenor.repomd.conan.common.ConanUtils;
import org.jalrenor.repomd.conan.v2.model.ConanRevision;
import org.jalrenor.repomd.conan.v2.model.ConanRevisionsList;
import org.jalrenor.repomd.util.CollectionUtils;
import org.jalrenor.repomd.util.PathUtils;
import org.jalrenor.repomd.v2.RepoMetadataIndexer;
import org.jalrenor.repomd.v2.RepoService;
import org.jalrenor.repomd.v2.RepoWorkContext;

/**
 * Indexes the metadata of Conan artifacts and stores it in the index file.
 */
@Slf4j
public class ConanMetadataIndexer implements RepoMetadataIndexer<IndexEvent> {
    /**
     * Used to find artifacts, check that paths exist, read stored artifact checksums, and write or
     * delete index files.
     */
    private final RepoService repoService;

    public ConanMetadataIndexer(@NonNull RepoService repoService) {
        this.repoService = repoService;
    }

    @Override
    public void index(@NonNull RepoWorkContext context, IndexEvent[] indexEvents) {
        // All reading, writing and deleting below happens inside this doAsSystem callback, so it
        // runs with the context's system rights rather than the caller's.
        context.doAsSystem(() -> indexAsSystem(context, indexEvents));
    }

    private void indexAsSystem(@NonNull RepoWorkContext context, IndexEvent[] indexEvents) {
        if (indexEvents == null) {
            log.debug("Skipping Conan metadata indexing, events list is null");
            return;
        }
        ConanMetadataExtractor conanMetadataExtractor = new ConanMetadataExtractor(repoService);
        // Computed once per batch, so every Add and Remove event in the batch targets this single
        // index file, whatever the event artifact's own path is.
        String indexPath = ConanUtils.getIndexFilePath(context.getContextPath());
        log.debug("Handling Conan metadata index event for path {}", indexPath);

        for (IndexEvent indexEvent : indexEvents) {
            if (indexEvent instanceof ConanIndexEvent.Add) {
                // The file is read again for each event, so every event in a batch starts from the
                // result the previous event wrote.
                ConanRevisionsList metadata = readIndexFile(context, indexPath);
                addIndex(context, conanMetadataExtractor, indexEvent.getArtifact(), metadata, indexPath);
                writeToIndexFile(context, metadata, indexPath);

            } else if (indexEvent instanceof ConanIndexEvent.Remove removeEvent) {
                ConanRevisionsList metadata = readIndexFile(context, indexPath);
                removeIndex(context, removeEvent, metadata, indexPath);
                writeToIndexFile(context, metadata, indexPath);

            } else if (indexEvent instanceof ConanIndexEvent.Index reIndexEvent) {
                // reIndex puts a list under every requested path, so get never returns null here.
                // A path with no timestamp artifacts maps to an empty list, and writeToIndexFile
                // then deletes that path's index.json.
                Map<String, ConanRevisionsList> revisionsMap = reIndex(context, conanMetadataExtractor, reIndexEvent, reIndexEvent.getPaths());
                for (String path : reIndexEvent.getPaths()) {
                    ConanRevisionsList conanRevisionsList = revisionsMap.get(path);
                    writeToIndexFile(context, conanRevisionsList, path + "/index.json");
                }
            } else if (indexEvent instanceof ConanIndexEvent.ReindexCompleted) {
                log.info("Reindex completed for repository {}.", context.getRepoKey());

            } else {
                log.warn("No index action determined");
            }

        }
    }

    /**
     * Returns a new, empty list when the reader returns null, so callers can add to it directly.
     * The reference is filled in from the path, so a newly created file still names its recipe or
     * package.
     */
    private ConanRevisionsList readIndexFile(@NonNull RepoWorkContext context, String indexPath) {
        log.debug("Reading Conan index file at '{}'", indexPath);
        ConanRevisionsList conanRevisionsList = new ConanIndexReader(context, repoService).readFromIndexJson(indexPath);
        if (conanRevisionsList == null) {
            log.debug("Conan index is either empty or failed to read it. Creating a new one.");
            conanRevisionsList = new ConanRevisionsList();
            setIndexReferenceByType(indexPath, conanRevisionsList);
        }
        return conanRevisionsList;
    }

    private void setIndexReferenceByType(@NonNull String indexPath, ConanRevisionsList conanRevisionsList) {
        // The path decides whether the index belongs to a recipe or to a package. Only the
        // matching reference field is set. For UNKNOWN, or any other constant, the list keeps no
        // reference.
        ConanPathType pathType = ConanPaths.getIndexTypeByPath(indexPath);
        switch (pathType) {
            case RECIPE:
                conanRevisionsList.setReference(ConanPaths.getRecipeReferenceV1(indexPath));
                break;
            case PACKAGE:
                conanRevisionsList.setPackageReference(ConanPaths.getPackageReference(indexPath, false));
                break;
            case UNKNOWN:
                log.warn("Couldn't detect index type of '{}', cannot set reference on index", indexPath);
                break;
            default:
                break;
        }
    }

    /**
     * Failures from extraction or indexing are logged and swallowed. The list stays as it was, and
     * the caller goes on to the write and to the next event or artifact. indexPath is used only in
     * log messages further down.
     */
    private void addIndex(@NonNull RepoWorkContext context, ConanMetadataExtractor conanMetadataExtractor, Artifact artifact, ConanRevisionsList revisionsList, String indexPath) {
        String path = artifact.getPath();
        log.debug("Handling ADD index event on '{}'", path);
        try {
            log.trace("Extracting Conan metadata for repo '{}' on path '{}'", context.getRepoKey(), path);
            ConanMetadata metadata = conanMetadataExtractor.extract(context, artifact);
            log.trace("Indexing Conan metadata for repo '{}' on path '{}'", context.getRepoKey(), path);
            updateRevisionsIndex(metadata, path, revisionsList, indexPath);
        } catch (Exception e) {
            log.error("Error occurred while adding to index: {}", e.getMessage());
            log.debug("Error occurred while adding to index", e);
        }
    }

    @VisibleForTesting
    Map<String, ConanRevisionsList> reIndex(@NonNull RepoWorkContext context, ConanMetadataExtractor conanMetadataExtractor, ConanIndexEvent.Index indexEvent, List<String> indexPaths) {
        // Every *.timestamp artifact under the event's parent path is fetched in one query, then
        // split into groups per index path. This avoids one search per path.
        String indexFileDirectory = indexEvent.getIndexParentPath();
        log.debug("Handling REINDEX event: Looking for all {} files under '{}'", ".timestamp", indexFileDirectory);
        Iterable<Artifact> artifacts = repoService.finder().findArtifacts(context.getRepoKey(), indexFileDirectory, "*.timestamp");
        Map<String, ConanRevisionsList> ret = new HashMap<>();

        Map<String, Collection<Artifact>> artifactsByIndexPath = groupArtifacts(artifacts);
        for (String indexPath : indexPaths) {
            Collection<Artifact> indexRevisions = artifactsByIndexPath.get(indexPath);
            // A requested path with no timestamp artifacts still gets an empty list, which later
            // causes its index file to be deleted.
            if (indexRevisions == null) {
                log.warn("Package is broken, revisions for '{}' not found.", indexPath);
                indexRevisions = List.of();
            }
            // putIfAbsent keeps the first list if indexPaths names the same path twice. The
            // artifacts are then indexed a second time into that list, and each revision replaces
            // itself.
            ret.putIfAbsent(indexPath, new ConanRevisionsList());
            ConanRevisionsList revisionsList = ret.get(indexPath);
            // The file name is appended so the argument has the same shape as the full file path
            // that readIndexFile passes for Add and Remove events.
            setIndexReferenceByType(indexPath + "/index.json", revisionsList);
            // Here indexPath is the directory, not the file. Further down it only appears in log
            // messages.
            indexRevisions.forEach(artifact -> addIndex(context, conanMetadataExtractor, artifact, revisionsList, indexPath));
        }
        return ret;
    }

    private Map<String, Collection<Artifact>> groupArtifacts(Iterable<Artifact> artifacts) {
        Map<String, Collection<Artifact>> ret = new HashMap<>();
        for (Artifact artifact : artifacts) {
            // The key is the path up to the second slash from the end. For example,
            // "a/b/rev1/x.timestamp" gives "a/b", the directory that holds the revision folders.
            int indexOfTheSecondFromTheEndSlash = StringUtils.lastOrdinalIndexOf(artifact.getPath(), "/", 2);
            ret.computeIfAbsent(artifact.getPath().substring(0, indexOfTheSecondFromTheEndSlash), x -> new ArrayList<>()).add(artifact);
        }
        return ret;
    }

    /**
     * A blank revision makes removeIndexEntry throw. That exception and any other are caught here,
     * so the list is left unchanged and is still written back.
     */
    private void removeIndex(RepoWorkContext context, ConanIndexEvent.Remove indexEvent, ConanRevisionsList revisionsList ,String indexPath){
        try {
            String path = indexEvent.getArtifact().getPath();
            log.debug("Handling REMOVE index event on '{}'", path);
            String revision = extractRevisionFromPath(path);

            log.debug("Removing Conan metadata for repo '{}' on path '{}'", context.getRepoKey(), path);
            removeIndexEntry(revision, path, revisionsList, indexPath);
        } catch (Exception e) {
            log.error("Error occurred while removing from index: {}", e.getMessage());
            log.debug("Error occurred while removing from index", e);
        }
    }

    /**
     * The revision is taken from the artifact's path, and the timestamp from the extracted
     * metadata. An entry is added only when both are non-blank. Otherwise the list is left
     * untouched.
     */
    private void updateRevisionsIndex(@NonNull ConanMetadata metadata, String path, ConanRevisionsList revisionsList, String indexPath) {
        String revision = extractRevisionFromPath(path);
        String timestamp = metadata.getTimestamp();

        log.debug("Updating Conan index file at '{}' with data of '{}'", indexPath, path);
        if (StringUtils.isBlank(timestamp) || StringUtils.isBlank(revision)) {
            log.debug("revision: '{}', timestamp: '{}'", revision, timestamp);
            log.error("Cannot add Conan revision '{}' to index - package revision or timestamp is empty", path);
            return;
        }

        log.debug("Updating Conan index for revision at '{}': {}:{}", path, revision, timestamp);
        SortedSet<ConanRevision> revisions = revisionsList.getRevisions();
        ConanRevision conanRevisionToAdd = new ConanRevision(revision, timestamp);
        // Replaces the entry for an existing revision by removing it first and then adding the new
        // one, so a re-added revision takes the new timestamp. If the remove fails, the old entry
        // is kept and nothing is added.
        if(revisionAlreadyInSetFailedToRemove(indexPath, revision, revisions, conanRevisionToAdd)) {
            return;
        }
        addRevisionToList(indexPath, revision, revisions, conanRevisionToAdd);
    }

    /**
     * Returns true only when a matching entry was found and SortedSet.remove returned false. If
     * there is no match, or the remove succeeds, it returns false and the caller continues to the
     * add.
     */
    private boolean revisionAlreadyInSetFailedToRemove(String indexPath, String revision, SortedSet<ConanRevision> revisions, ConanRevision conanRevisionToAdd) {
        ConanRevision revisionInSet = findRevisionInSet(revisions, conanRevisionToAdd);
        if (revisionInSet != null) {
            if (!revisions.remove(revisionInSet)) {
                log.warn("Revision '{}' was already in index '{}', couldn't remove it before updating new entry", revision, indexPath);
                return true;
            }
            log.debug("Revision '{}' was already in index '{}'. Removed it before updating with new entry", revision, indexPath);
        }
        return false;
    }

    private void addRevisionToList(String indexPath, String revision, SortedSet<ConanRevision> revisions, ConanRevision conanRevisionToAdd) {
        // SortedSet.add returns false when the set already holds an element its ordering treats as
        // equal. In that case the new timestamp is dropped and only a warning is logged.
        if (revisions.add(conanRevisionToAdd)) {
            log.debug("Added '{}' to revisions list", revision);
        } else {
            log.warn("Revision '{}' was already in index at '{}'. Cannot add it to the index as the timestamp cannot be changed", revision, indexPath);
        }
    }

    @Nullable
    private ConanRevision findRevisionInSet(SortedSet<ConanRevision> revisions, ConanRevision conanRevisionToFind) {
        String revisionToLookFor = conanRevisionToFind.getRevision();
        if (StringUtils.isEmpty(revisionToLookFor)) {
            throw new IllegalArgumentException("Can't have a revision without name");
        }

        return revisions.stream()
                .filter(revision -> revisionToLookFor.equals(revision.getRevision()))
                .peek(revision -> log.debug("Found revision in set: {}", revision))
                .findFirst()
                .orElse(null);
    }

    /**
     * The revision is the last element of the artifact's parent path. For example,
     * "x/y/rev1/.timestamp" has parent "x/y/rev1", which gives "rev1".
     */
    private String extractRevisionFromPath(String path) {
        String timestampParent = PathUtils.getParent(path);
        return PathUtils.getLastPathElement(timestampParent);
    }

    private void removeIndexEntry(String revision, String path, ConanRevisionsList revisionsList, String indexPath) {
        if (StringUtils.isBlank(revision)) {
            throw new IllegalStateException("Couldn't detect revision for Conan package in " + path + ". Cannot remove it from the index");
        }
        SortedSet<ConanRevision> revisions = revisionsList.getRevisions();
        ConanRevision conanRevisionToRemove = new ConanRevision(revision, null); // no need to have timestamp, as we only match on revision
        ConanRevision revisionInSet = findRevisionInSet(revisions, conanRevisionToRemove);
        // remove is attempted only when a match was found. A revision that is not in the index is
        // logged and otherwise ignored.
        if (revisionInSet != null && revisions.remove(revisionInSet)) {
            log.debug("Removed '{}' from revisions list", revision);
        } else {
            log.debug("Revision '{}' was not in index at '{}'. Cannot remove it.", revision, indexPath);
        }
    }

    @VisibleForTesting
    void writeToIndexFile(RepoWorkContext context, ConanRevisionsList conanRevisionsList, String indexPath) {
        // Declared outside the try block so that the finally block can close it even when writing
        // throws.
        InputStream inputStream = null;
        try {
            if (CollectionUtils.isNullOrEmpty(conanRevisionsList.getRevisions())) {
                log.debug("Conan index file for repo: '{}' on path: '{}' empty, skipping index write and removing the previous file", context.getRepoKey(), indexPath);
                repoService.delete(context.getRepoKey(), indexPath);
                log.debug("Conan index file '{}' was removed", indexPath);
                return;
            }
            if (!repoService.exists(context.getRepoKey(), PathUtils.getParent(indexPath))) {
                log.debug("Parent folder of the index file '{}' doesn't exist, skipping index write", indexPath);
                return;
            }

            // The JSON is serialized once. The same string is both hashed for the comparison and
            // written, so the two always agree.
            String conanRevisionListJson = JsonUtils.getInstance().valueToString(conanRevisionsList, true);
            if (isWriteNeeded(context.getRepoKey(), conanRevisionListJson, indexPath)) {
                inputStream = new StringInputStream(conanRevisionListJson);
                log.debug("Writing Conan index file for repo: {} to: {}", context.getRepoKey(), indexPath);
                repoService.write(context.getRepoKey(), indexPath, inputStream);
            }
        } catch (Exception e) {
            ExceptionLogUtils.debugOrError(log, "Failed to process index on Conan repository " + context.getRepoKey() +
                    " at '" + indexPath + "': " + e.getMessage(), e);
        } finally {
            // The stream exists only when a write was attempted. A failure to close it is logged
            // and does not change the outcome.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    log.error("Failed to close input stream", e);
                }
            }
        }
    }

    /**
     * Returns true when no artifact exists at indexPath yet, or when its stored SHA-256 differs
     * from the new content's hash. If SHA-256 is unavailable it also returns true, so a write
     * still goes ahead rather than being skipped.
     */
    private boolean isWriteNeeded(String repoKey, String conanRevisionListJson, String indexPath) {
        Artifact artifact = repoService.artifact(repoKey, indexPath);
        if (artifact != null) {
            String existingSha2 = artifact.getSha256();
            try {
                String newObjectSha2 = calculateHash(conanRevisionListJson);
                return !newObjectSha2.equals(existingSha2);
            } catch (NoSuchAlgorithmException e) {
                ExceptionLogUtils.debugOrWarn(log, String.format("Failed to calculate SHA-256 hash for Conan index file for repo: %s on path: %s",
                        repoKey, indexPath), e);
                return true;
            }
        }
        return true;
    }

    /**
     * Hashes the UTF-8 bytes and renders each byte as two lowercase hex digits, giving 64
     * characters. For example, byte -1 becomes "ff" and byte 10 becomes "0a". The String.equals
     * check in isWriteNeeded is case-sensitive.
     */
    private String calculateHash(@NonNull String content) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(content.getBytes(StandardCharsets.UTF_8));
        StringBuilder hexString = new StringBuilder();
        for (byte b : hash) {
            hexString.append(String.format("%02x", b));
        }
        return hexString.toString();
    }

}

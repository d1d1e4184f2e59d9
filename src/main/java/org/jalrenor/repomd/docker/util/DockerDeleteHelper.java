/*
 * Deletes a Docker tag or a whole Docker repository from the single Repo given at construction,
 * reusing the base helper's tag-file removal and layer pruning. Deleting a tag removes its
 * tag.json, prunes the layers that no other tag of the repository and no other repository index
 * still uses, and drops them from the repository's index images file. Deleting a repository
 * removes every tag.json first, collecting the image ids, prunes layers that no other repository
 * index lists, then deletes the repository's own index file.
 */
package org.jalrenor.repomd.docker.util;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DockerDeleteHelper extends DockerBaseHelper {

    private static final Logger log = LoggerFactory.getLogger(DockerDeleteHelper.class);

    private final Repo repo;

    public DockerDeleteHelper(Repo repo) {
        this.repo = repo;
    }

    public void deleteRepositoryTag(String namespace, String repoName, String tagName) throws IOException {
        log.info("Deleting docker tag '{}' from repository '{}'", tagName, namespace + "/" + repoName);
        String tagJsonPath = DockerUtils.tagJsonPath(namespace, repoName, tagName);
        // Throws IOException if the tag path is not writable, so nothing is pruned then.
        String tagId = deleteRepositoryTagJson(repo, tagJsonPath);
        pruneTagImages(repo, namespace, repoName, tagJsonPath, tagId);
        log.info("Finished deleting docker tag '{}' from repository '{}'", tagName, namespace + "/" + repoName);
    }

    public void deleteRepository(String namespace, String repoName) throws IOException {
        log.info("Deleting docker repository '{}'", namespace + "/" + repoName);
        String repositoryPath = DockerUtils.repositoryPath(namespace, repoName);
        Iterable<Artifact> tagArtifacts = repo.findArtifacts(repositoryPath, "tag.json");

        if (tagArtifacts != null) {
            List<String> tagIds = Lists.newArrayList();
            for (Artifact artifact : tagArtifacts) {
                String tagId = deleteRepositoryTagJson(repo, artifact.getPath());
                tagIds.add(tagId);
            }

            // No tag id is passed, so only other repositories' index files keep layers from
            // deletion.
            pruneRepositoryImages(repo, repositoryPath, tagIds);
        }

        repo.delete(DockerUtils.repoIndexImagesPath(namespace, repoName));
        log.info("Finished deleting docker repository '{}'", namespace + "/" + repoName);
    }
}

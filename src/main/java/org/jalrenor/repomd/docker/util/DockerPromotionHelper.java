/*
 * Copies or moves Docker tags and their image layers from a source Repo to a target Repo, as
 * described by a DockerPromotion. promote takes a single-tag path when a tag is named and
 * otherwise promotes every tag of the repository plus its index images file. Each tag promotion
 * copies tag.json with its name and content attributes, then every layer in the image's ancestry.
 * Unless copy is set, the source tag file is then deleted and its unused layers are pruned from
 * the source.
 */
package org.jalrenor.repomd.docker.util;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.type.TypeReference;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.docker.exception.DockerAuthorizationException;
import org.jalrenor.repomd.docker.exception.DockerNotFoundException;
import org.jalrenor.repomd.docker.model.DockerPromotion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DockerPromotionHelper extends DockerBaseHelper {

    private static final Logger log = LoggerFactory.getLogger(DockerPromotionHelper.class);

    private final Repo fromRepo;
    private final Repo toRepo;
    private final DockerPromotion promotion;

    public DockerPromotionHelper(Repo fromRepo, Repo toRepo, DockerPromotion promotion) {
        this.fromRepo = fromRepo;
        this.toRepo = toRepo;
        this.promotion = promotion;
    }

    public void promote() throws IOException {
        // A null or blank tag selects whole-repository promotion.
        if (StringUtils.isNotBlank(promotion.tag)) {
            handleTag();
        } else {
            handleRepository();
        }
    }

    private void handleTag() throws IOException {
        String tagJsonPath = DockerUtils.tagJsonPath(promotion.dockerRepository, promotion.tag);
        // Permission is checked on the target before anything is copied, so a refusal leaves both
        // repositories unchanged.
        if (!toRepo.canWrite(tagJsonPath)) {
            throw new DockerAuthorizationException("No permission to write into the target repository '" + toRepo.getId() + "'");
        } else {
            log.info("Promoting docker tag '{}' of repository '{}' from '{}' to '{}'", promotion.tag, promotion.dockerRepository, fromRepo.getId(), toRepo.getId());
            // Returns the deleted tag's image id on a move, or an empty string on a copy.
            String tagId = promoteTag(tagJsonPath);
            //The old tag was deleted (move), prune its images
            if (StringUtils.isNotBlank(tagId)) {
                // Expects namespace/name, e.g. "lib/app" gives namespace lib and repoName app;
                // without a slash, index 1 throws ArrayIndexOutOfBoundsException.
                String[] dockerRepo = promotion.dockerRepository.split("/");
                pruneTagImages(this.fromRepo, dockerRepo[0], dockerRepo[1], tagJsonPath, tagId);
            }

            // Rebuilds the target index from the ancestries of all its tags, so it also lists
            // layers of tags already present there.
            syncIndexImages(this.toRepo, promotion.dockerRepository);
        }
    }

    private void handleRepository() throws IOException {
        String repository = promotion.dockerRepository;
        String repositoryPath = DockerUtils.repositoryPath(repository);
        if (!toRepo.canWrite(repositoryPath)) {
            throw new DockerAuthorizationException("No permission to write into the target repository '" + toRepo.getId() + "'");
        } else {
            log.info("Promoting docker repository '{}' from '{}' to '{}'", repository, fromRepo.getId(), toRepo.getId());

            Iterable<Artifact> tagArtifacts = fromRepo.findArtifacts(repositoryPath, "tag.json");
            if (tagArtifacts != null) {
                List<String> tagIds = Lists.newArrayList();
                for (Artifact tagJsonArtifact : tagArtifacts) {
                    String tagId = promoteTag(tagJsonArtifact.getPath());
                    tagIds.add(tagId);
                }

                // Prunes source layers of the collected ids that no other repository index still
                // lists.
                pruneRepositoryImages(fromRepo, repositoryPath, tagIds);
            }

            promoteRepository(repository);
        }
    }

    private String promoteTag(String tagJsonPath) throws IOException {
        // A missing tag file aborts before anything is written to the target.
        if (!fromRepo.exists(tagJsonPath)) {
            throw new DockerNotFoundException("Unable to find tag file at '" + tagJsonPath + "'");
        }
        InputStream stream = fromRepo.read(tagJsonPath);
        // Attributes travel apart from the file content, so they are read here and set on the
        // target copy; docker.tag.content holds the image id whose layers are copied next.
        Object tagName = fromRepo.getAttribute(tagJsonPath, "docker.tag.name");
        Object tagContent = fromRepo.getAttribute(tagJsonPath, "docker.tag.content");

        toRepo.write(tagJsonPath, stream);
        toRepo.setAttribute(tagJsonPath, "docker.tag.name", tagName);
        toRepo.setAttribute(tagJsonPath, "docker.tag.content", tagContent);

        copyLayers( (String) tagContent );

        // On a move, the source tag.json is deleted only after the target file and layers are
        // written; if the source is not writable this throws IOException after the copy is already
        // done.
        return promotion.copy ? "" : deleteRepositoryTagJson(fromRepo, tagJsonPath);
    }

    private void copyLayers(String imageId) throws IOException {
        String ancestryPath = DockerUtils.imageAncestryPath(imageId);
        // A missing ancestry file ends the copy with no layers copied.
        if (!fromRepo.exists(ancestryPath)) {
            log.info("Layers ancestry for '{}' already copied", ancestryPath);
            return;
        }
        InputStream inputStream = fromRepo.read(ancestryPath);
        List<String> images = getObjectMapper().readValue(inputStream,
                new TypeReference<List<String>>() {
                });
        // Each ancestry id gets its json, checksum, ancestry and binary files streamed from source
        // to target.
        for (String image : images) {
            log.info("Copying layer id '{}' from '{}' to '{}'", image, fromRepo.getId(), toRepo.getId());
            InputStream stream;

            String imageJsonPath = DockerUtils.imageJsonPath(image);
            stream = fromRepo.read(imageJsonPath);
            toRepo.write(imageJsonPath, stream);

            String imageChecksumPath = DockerUtils.imageChecksumPath(image);
            stream = fromRepo.read(imageChecksumPath);
            toRepo.write(imageChecksumPath, stream);

            String imageAncestryPath = DockerUtils.imageAncestryPath(image);
            stream = fromRepo.read(imageAncestryPath);
            toRepo.write(imageAncestryPath, stream);

            String imageBinaryPath = DockerUtils.imageBinaryPath(image);
            stream = fromRepo.read(imageBinaryPath);
            toRepo.write(imageBinaryPath, stream);

            // The image folder carries only metadata: imageId is set from the loop id, and size is
            // copied from the source.
            String imagePath = DockerUtils.imagePath(image);
            Object size = fromRepo.getAttribute(imagePath, "docker.size");
            toRepo.setAttribute(imagePath, "docker.imageId", image);
            toRepo.setAttribute(imagePath, "docker.size", size);

        }
    }

    /**
     * Copies the index images file with its repoName and description attributes, then deletes the
     * source file on a move.
     */
    private void promoteRepository(String repository) {
        String indexImagesPath = DockerUtils.repoIndexImagesPath(repository);
        InputStream stream = fromRepo.read(indexImagesPath);
        Object repoName = fromRepo.getAttribute(indexImagesPath, "docker.repoName");
        Object description = fromRepo.getAttribute(indexImagesPath, "docker.description");

        toRepo.write(indexImagesPath, stream);
        toRepo.setAttribute(indexImagesPath, "docker.repoName", repoName);
        toRepo.setAttribute(indexImagesPath, "docker.description", description);

        if (!promotion.copy) {
            fromRepo.delete(indexImagesPath);
        }
    }
}

package org.jalrenor.repomd.docker.util;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.docker.DockerJsonStream;
import org.jalrenor.repomd.docker.model.Image;
import org.jalrenor.repomd.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared logic that keeps each docker repository's _index_images.json in step with its tags and
 * deletes image layers that no tag or repository still references.
 */
public class DockerBaseHelper {

    private static final Logger log = LoggerFactory.getLogger(DockerBaseHelper.class);

    /**
     * Creates a json file containing all the unique images of all the tags of the repository.
     */
    public void syncIndexImages(Repo repo, String repository) {
        log.debug("Syncing docker repository images for '{}'", repository);
        String indexImagesPath = DockerUtils.repoIndexImagesPath(repository);
        // Without write permission the sync is skipped silently, not reported.
        if (!repo.canWrite(indexImagesPath)) {
            return;
        }

        try {
            // A set, so a layer shared by several tags is listed once, as far as Image equality
            // allows.
            Set<Image> repoImages = Sets.newHashSet();

            String repoPath = DockerUtils.repositoryPath(repository);
            Iterable<Artifact> tagArtifacts = repo.findArtifacts(repoPath, "tag.json");
            for (Artifact tagFile : tagArtifacts) {
                String imageId = (String) repo.getAttribute(tagFile.getPath(), "docker.tag.content");

                String ancestryPath = DockerUtils.imageAncestryPath(imageId);
                // A tag may name an image that was never pushed; without an ancestry it adds none.
                if (!repo.exists(ancestryPath)) {
                    continue;
                }
                InputStream inputStream = repo.read(ancestryPath);
                // Each ancestry file lists the tag's image and all its parents, so every layer of
                // the tag reaches the index.
                List<String> ancestryImages = getObjectMapper().readValue(inputStream,
                        new TypeReference<List<String>>() {
                        });

                for (String id : ancestryImages) {
                    Image image = new Image();
                    image.id = id;
                    repoImages.add(image);
                }
            }

            log.debug("Writing synced index images to '{}'", indexImagesPath);
            repo.write(indexImagesPath, new DockerJsonStream(repoImages));
            repo.setAttribute(indexImagesPath, "docker.repoName", repository);
        } catch (IOException e) {
            log.error("Unable to sync repository index images in path '{}'", indexImagesPath);
            log.debug("Unable to sync repository index images in path '" + indexImagesPath + "'", e);
        }
    }

    /**
     * Prune only the images that belong to the tag that is being affect by the delete operation.
     */
    protected void pruneTagImages(Repo repo, String namespace, String repoName, String tagJsonPath, String tagId) throws IOException {
        // Two levels up from the tag.json path, taken as the repository folder holding the tag
        // folders.
        String repositoryPath = PathUtils.getAncesstor(tagJsonPath, 2);
        // Candidates are the tag's whole ancestry; only those no other tag or repository uses are
        // deleted and then dropped from the index.
        List<Image> deletedImages = pruneUnusedImages(repo, getAncestryImages(repo, tagId), repositoryPath, tagId);
        removedDeleteLayersFromRepo(repo, namespace, repoName, deletedImages);
    }

    /**
     * Remove none reference layers images from the repository index images file.
     */
    protected boolean removedDeleteLayersFromRepo(Repo repo, String namespace, String repoName, List<Image> deletedImages) {
        log.debug("Removing deleted images from docker repository '{}'", namespace + "/" + repoName);
        String repository = namespace + "/" + repoName;

        String indexImagesPath = DockerUtils.repoIndexImagesPath(repository);
        // Returns false only when the index cannot be written; a failed read or write is logged
        // and still returns true.
        if (!repo.canWrite(indexImagesPath)) {
            return false;
        }

        try {
            InputStream stream = repo.read(indexImagesPath);
            List<Image> repoImages = getObjectMapper().readValue(stream, new TypeReference<List<Image>>() {
            });

            // Entries are matched by Image equality; when nothing is removed the index file is
            // left untouched.
            if (Iterables.removeAll(repoImages, deletedImages)) {
                log.debug("Writing synced index images to '{}'", indexImagesPath);
                repo.write(indexImagesPath, new DockerJsonStream(repoImages));
                repo.setAttribute(indexImagesPath, "docker.repoName", repository);
            } else {
                log.debug("Did not remove any orphan images from '{}'", repository);
            }
        } catch (IOException e) {
            log.error("Unable to sync repository index images in path '{}'", indexImagesPath);
            log.debug("Unable to sync repository index images in path '" + indexImagesPath + "'", e);
        }
        return true;
    }

    /**
     * Delete the tag.json file and return the tag id.
     */
    protected String deleteRepositoryTagJson(Repo repo, String tagJsonPath) throws IOException {
        log.debug("Deleting tag json file '{}'", tagJsonPath);
        // Checked first, so an unauthorized call deletes nothing.
        if (!canDelete(repo, tagJsonPath)) {
            throw new IOException("Unauthorized deleting tag");
        }

        // The attribute holds the image id the tag points to; it is read now because it is needed
        // after the file is deleted.
        String tagId = (String) repo.getAttribute(tagJsonPath, "docker.tag.content");

        repo.delete(tagJsonPath);

        return tagId;
    }

    /**
     * Prune all images that are no longer used by a tag of the deleted repository
     */
    protected void pruneRepositoryImages(Repo repo, String repositoryPath, List<String> tagIds) throws IOException {
        //Get all the images from all the tags
        Set<String> deletionCandidates = Sets.newHashSet();
        // Tags without an ancestry file add no candidates.
        for (String tagId : tagIds) {
            Set<String> ancestryImages = getAncestryImages(repo, tagId);
            if (ancestryImages != null) {
                deletionCandidates.addAll(ancestryImages);
            }
        }
        // Null tag id skips per-tag filtering, since every tag of the repository is going; only
        // other repositories can keep an image.
        pruneUnusedImages(repo, deletionCandidates, repositoryPath, null);
    }

    /**
     * Removes from images, in place, those still used elsewhere, deletes the rest from storage and
     * returns them as Image objects. Null or empty input deletes nothing and returns an empty
     * list.
     */
    protected List<Image> pruneUnusedImages(Repo repo, Set<String> images, String repositoryPath, String tagId) throws IOException {
        List<Image> deletedImages = Lists.newArrayList();
        if (images != null && !images.isEmpty()) {
            log.debug("Filtering {} candidates for deletion: {}", images.size(), images);

            //Filter tags & repositories to determine file real images delete candidates
            if (StringUtils.isNotBlank(tagId)) {
                // Runs only for a single-tag delete; a blank id means the whole repository goes.
                filterUsedImagesByOtherTags(repo, images, repositoryPath, tagId);
            }
            // A layer still listed in another repository's index survives.
            filterUsedImagesByOtherRepos(repo, images, repositoryPath);

            //Delete the actual orphan files from the repository images directory
            for (String id : images) {
                deleteImageArtifacts(repo, id);

                Image deletedImage = new Image();
                deletedImage.id = id;
                deletedImages.add(deletedImage);
            }
        } else {
            log.info("Images list is empty, nothing to delete");
        }
        return deletedImages;
    }

    /*
    Remove the deleted tag from the check list and then collects all the images in each tag.json file in the current repository tree.
    Any image still located in a tag.json file is not eligible to be deleted or physically removed from the repository.
     */

    private void filterUsedImagesByOtherTags(Repo repo, Set<String> images, String repositoryPath, String deletedTagId) throws IOException {
        log.debug("Filtering used images by other tags");

        // The deleted tag's own file is skipped so it does not protect its own layers.
        String deletedTagJsonPath = PathUtils.addTrailingSlash(repositoryPath) + deletedTagId + "/" + "tag.json";
        //Iterate over all the rest of the tags in the repository tree and remove the images they still use
        Iterable<Artifact> artifacts = repo.findArtifacts(repositoryPath, "tag.json");
        for (Artifact artifact : artifacts) {
            if (!StringUtils.equals(artifact.getPath(), deletedTagJsonPath)) {
                String tagId = (String) repo.getAttribute(artifact.getPath(), "docker.tag.content");
                Set<String> ancestryImages = getAncestryImages(repo, tagId);
                if (ancestryImages != null) {
                    images.removeAll(ancestryImages);
                }
            }
        }

        log.debug("There are {} candidates for deletion after tags filtering: {}", images.size(), images);
    }

    /*
    Iterates over all the _index_images.json file in the registry and pulls out all the images belonging to each repository.
    Any image still located in an _index_images.json is not eligible to be deleted or physically removed from the repository.
     */

    private void filterUsedImagesByOtherRepos(Repo repo, Set<String> images, String repositoryPath) throws IOException {
        log.debug("Filtering used images by other repositories");

        // The repository's own index is skipped because it still lists the layers being pruned.
        String deletedRepoIndexPath = PathUtils.addTrailingSlash(repositoryPath) + "_index_images.json";
        // Scans every index under the top-level repositories folder, across all docker
        // repositories in this Repo.
        Iterable<Artifact> artifacts = repo.findArtifacts("repositories", "_index_images.json");
        for (Artifact artifact : artifacts) {
            if (!StringUtils.equals(artifact.getPath(), deletedRepoIndexPath)) {
                images.removeAll(getRepoImages(repo, artifact));
            }
        }

        log.debug("There are {} candidates for deletion after repositories filtering: {}", images.size(), images);
    }

    /**
     * Reduces an index file to the ids of its images.
     */
    private List<String> getRepoImages(Repo repo, Artifact artifact) throws IOException {
        InputStream inputStream = repo.read(artifact.getPath());
        List<Image> repoImages = getObjectMapper().readValue(inputStream,
                new TypeReference<List<Image>>() {
                });
        return Lists.newArrayList(Iterables.transform(repoImages, new Function<Image, String>() {
            @Override
            public String apply(Image input) {
                return input.id;
            }
        }));
    }

    /**
     * Deletes the image artifacts
     */
    private void deleteImageArtifacts(Repo repo, String imageId) throws IOException {
        log.info("Deleting orphan docker layer '{}' from '{}'", imageId, repo.getId());
        // The image path comes after its files. Each existing path is deleted on its own; a failed
        // delete is logged and the rest still go.
        String[] imageArtifactPaths = {DockerUtils.imageBinaryPath(imageId),
                DockerUtils.imageAncestryPath(imageId),
                DockerUtils.imageJsonPath(imageId),
                DockerUtils.imageChecksumPath(imageId),
                DockerUtils.imagePath(imageId)};
        for (String path : imageArtifactPaths) {
            if (repo.exists(path)) {
                if (!repo.delete(path)) {
                    log.warn("Unable to delete artifact {}", path);
                }
            }
        }
    }

    /**
     * Returns the set of images in the ancestry of the given image.
     *
     * @param repo the relevant docker repository
     * @param tagId the image id whose ancestry is wanted
     * @return a set containing all images in the ancestry including the image itself, or null if there is no ancestry file
     */
    protected Set<String> getAncestryImages(Repo repo, String tagId) throws IOException {
        String ancestryPath = DockerUtils.imageAncestryPath(tagId);
        // Returns null, not an empty set, when the ancestry file is missing; callers must check.
        if (!repo.exists(ancestryPath)) {
            return null;
        }
        InputStream inputStream = repo.read(ancestryPath);
        return getObjectMapper().readValue(inputStream, new TypeReference<Set<String>>() {
        });
    }

    protected ObjectMapper getObjectMapper() {
        // A new mapper per call; unknown JSON fields are ignored so extra fields in stored files
        // do not fail reading.
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }

    /**
     * Deleting requires only write permission on the path.
     */
    public static boolean canDelete(Repo repo, String path) {
        return repo.canWrite(path);
    }
}

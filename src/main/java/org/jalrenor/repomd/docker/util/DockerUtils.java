/*
 * Builds relative storage paths for docker v1 images and repositories by plain string
 * concatenation, with no validation or escaping of ids, names or tags. Each image has its own
 * folder holding its layer, JSON, ancestry and checksum files. Each repository folder holds the
 * image index and one folder per tag containing tag.json. The namespace/name overloads join the
 * two parts with "/" and delegate to the single-name forms, so both give identical paths.
 */
package org.jalrenor.repomd.docker.util;

/**
 * Storage layout of the docker v1 registry: image files under images/&lt;id&gt;, repository indexes
 * and tags under repositories/&lt;namespace&gt;/&lt;name&gt;. Ids and names are joined as given.
 */
public class DockerUtils {

    public static String imagePath(String imageId) {
        return "images/" + imageId;
    }

    public static String imageBinaryPath(String imageId) {
        // E.g. imageBinaryPath("abc") gives "images/abc/layer.tar".
        return imagePath(imageId) + "/layer.tar";
    }

    public static String imageJsonPath(String imageId) {
        return imagePath(imageId) + "/json.json";
    }

    public static String imageAncestryPath(String imageId) {
        return imagePath(imageId) + "/ancestry.json";
    }

    public static String imageChecksumPath(String imageId) {
        return imagePath(imageId) + "/_checksum.json";
    }

    public static String repositoryPath(String namespace, String repoName) {
        return repositoryPath(repositoryName(namespace, repoName));
    }

    /**
     * @param repository the full docker name, namespace/name
     */
    public static String repositoryPath(String repository) {
        return "repositories/" + repository;
    }

    public static String repoIndexImagesPath(String namespace, String repoName) {
        return repoIndexImagesPath(repositoryName(namespace, repoName));
    }

    public static String repoIndexImagesPath(String repository) {
        return repositoryPath(repository) + "/_index_images.json";
    }

    public static String tagJsonPath(String namespace, String repoName, String tag) {
        return tagJsonPath(repositoryName(namespace, repoName), tag);
    }

    public static String tagJsonPath(String repository, String tag) {
        // E.g. tagJsonPath("library", "ubuntu", "latest") gives
        // "repositories/library/ubuntu/latest/tag.json".
        return repositoryPath(repository) + "/" + tag + "/tag.json";
    }

    public static String repositoryName(String namespace, String repoName) {
        return namespace + "/" + repoName;
    }
}

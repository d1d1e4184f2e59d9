/*
 * Shared names for request path parameters, the search query parameter, Docker registry headers
 * and a JSON error body template.
 */
package org.jalrenor.repomd.docker.rest;

public interface DockerSubResourceConstants {

    String REPO_KEY = "repoKey";
    String IMAGE_ID = "imageId";
    String NAMESPACE = "namespace";
    String REPO_NAME = "repoName";
    String TAG_NAME = "tagName";

    String SEARCH_QUERY = "q";

    /**
     * Takes one %s argument, e.g. format(ERROR, "x") yields {"error": "x"}.
     */
    String ERROR = "{\"error\": \"%s\"}";

    String STANDALONE_HEADER = "X-Docker-Registry-Standalone";
    String TOKEN_HEADER = "X-Docker-Token";
    String ENDPOINTS_HEADER = "X-Docker-Endpoints";
    String CHECKSUM_PAYLOAD = "X-Docker-Checksum-Payload";
}

package org.talleto.api.request;

import java.io.IOException;

import org.slf4j.Logger;

/**
 * Stand-in for the server's response as the add-on manager answers on it.
 */
public interface ArtifactoryResponse {

    void sendError(int status, String reason, Logger log) throws IOException;
}

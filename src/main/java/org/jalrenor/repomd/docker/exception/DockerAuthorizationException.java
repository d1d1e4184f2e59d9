/*
 * Message-only unchecked exception, thrown when promotion finds the target not writable.
 */
package org.jalrenor.repomd.docker.exception;

public class DockerAuthorizationException extends RuntimeException {

    public DockerAuthorizationException(String message) {
        super(message);
    }
}

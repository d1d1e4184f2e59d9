/*
 * Unchecked exception that carries only a message and no cause.
 */
package org.jalrenor.repomd.docker.exception;

public class DockerBadRequestException extends RuntimeException {

    public DockerBadRequestException(String message) {
        super(message);
    }
}

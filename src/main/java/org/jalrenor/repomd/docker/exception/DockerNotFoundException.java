/*
 * Message-only unchecked exception, thrown when promotion finds no source tag file.
 */
package org.jalrenor.repomd.docker.exception;

public class DockerNotFoundException extends RuntimeException {


    public DockerNotFoundException(String message) {
        super(message);
    }
}

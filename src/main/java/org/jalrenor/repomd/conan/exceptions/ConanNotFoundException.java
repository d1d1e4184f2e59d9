/*
 * Unchecked exception with only a message, so callers need not declare it.
 */
package org.jalrenor.repomd.conan.exceptions;

public class ConanNotFoundException extends RuntimeException {
    public ConanNotFoundException(String message) {
        super(message);
    }
}

/*
 * Checked exception raised when conaninfo text cannot be parsed, carrying a message or cause.
 */
package org.jalrenor.repomd.conan.exceptions;

public class ConanInfoException extends Exception {
    public ConanInfoException(String message) {
        super(message);
    }

    public ConanInfoException(Throwable cause) {
        super(cause);
    }
}

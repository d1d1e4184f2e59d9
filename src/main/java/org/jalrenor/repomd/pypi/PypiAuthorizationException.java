/*
 * Checked exception that carries only a message and signals a denied repository read.
 */
package org.jalrenor.repomd.pypi;

public class PypiAuthorizationException extends Exception {
    public PypiAuthorizationException(String message) {
        super(message);
    }
}

/*
 * Checked exception carrying a message about package metadata that failed validation.
 */
package org.jalrenor.repomd.util.validation;

public class MetadataValidationException extends Exception {
    public MetadataValidationException(String message) {
        super(message);
    }
}

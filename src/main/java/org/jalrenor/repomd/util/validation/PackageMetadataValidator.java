/*
 * A single check on package metadata that reports failure by throwing.
 */
package org.jalrenor.repomd.util.validation;

import org.jalrenor.repomd.PackageMetadata;

public interface PackageMetadataValidator<M extends PackageMetadata> {
    void validate(M metadata) throws MetadataValidationException;

}

/*
 * Contract for turning one artifact into package metadata within a work context.
 */
package org.jalrenor.repomd.v2;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.PackageMetadata;

public interface PackageMetadataExtractor<M extends PackageMetadata, A extends Artifact> {

    M extract(RepoWorkContext context, A artifact);
}

/*
 * Turns one artifact taken from a repo into a typed package metadata value.
 */
package org.jalrenor.repomd;

public interface PackageMetadataExtractor<C extends WorkContext, M extends PackageMetadata, A extends Artifact> {

    M extract(Repo<C> repo, A artifact);
}

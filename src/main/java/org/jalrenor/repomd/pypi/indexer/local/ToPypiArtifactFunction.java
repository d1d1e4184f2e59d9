/*
 * Guava function that wraps each artifact in a PypiArtifact without a distribution name, so its
 * getName returns null.
 */
package org.jalrenor.repomd.pypi.indexer.local;

import com.google.common.base.Function;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.pypi.model.PypiArtifact;

/**
 * Wraps each found artifact.
 */
public class ToPypiArtifactFunction implements Function<Artifact, PypiArtifact> {

    @Override
    public PypiArtifact apply(Artifact artifact) {
        return new PypiArtifact(artifact);
    }
}

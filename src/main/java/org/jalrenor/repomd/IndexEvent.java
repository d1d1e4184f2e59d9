package org.jalrenor.repomd;

import lombok.EqualsAndHashCode;

/**
 * The subclass, Add or Delete, tells which change happened to the carried artifact.
 * Equality covers only the artifact, so an Add and a Delete of the same artifact compare equal.
 */
@EqualsAndHashCode
public abstract class IndexEvent {

    private Artifact artifact;

    protected IndexEvent(Artifact artifact) {
        this.artifact = artifact;
    }

    public Artifact getArtifact() {
        return artifact;
    }

    public static class Delete extends IndexEvent {
        public Delete(Artifact artifact) {
            super(artifact);
        }
    }

    public static class Add extends IndexEvent {
        public Add(Artifact artifact) {
            super(artifact);
        }
    }
}

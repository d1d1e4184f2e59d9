package org.jalrenor.repomd;

/**
 * The subclass, Add or Delete, tells which change happened to the carried artifact.
 */
public abstract class IndexEvent {

    private Artifact artifact;

    protected IndexEvent(Artifact artifact) {
        this.artifact = artifact;
    }

    public static class Add extends IndexEvent {

        public Add(Artifact artifact) {
            super(artifact);
        }
    }

    public static class Delete extends IndexEvent {

        public Delete(Artifact artifact) {
            super(artifact);
        }
    }

    public Artifact getArtifact() {
        return artifact;
    }
}

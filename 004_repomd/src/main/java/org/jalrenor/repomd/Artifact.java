package org.jalrenor.repomd;

public abstract class Artifact implements DirectoryItem {

    public abstract String getSha1();

    public abstract long getLength();

    public abstract long getLastModified();

    /**
     * Artifacts are never folders, and this is final so subclasses cannot change that.
     */
    public final boolean isFolder() {
        return false;
    }
}

package org.jalrenor.repomd;

public abstract class Artifact implements DirectoryItem {
    public abstract String getSha1();

    public abstract String getSha256();

    public abstract long getLength();

    public abstract long getLastModified();

    /**
     * This is final, so no artifact subclass can report itself as a folder.
     */
    @Override
    public final boolean isFolder() {
        return false;
    }
}

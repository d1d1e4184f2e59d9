package org.jalrenor.repomd;

/**
 * Artifacts are always leaves: isFolder is final and returns false, so no subclass can present
 * itself as a folder.
 */
public abstract class Artifact implements DirectoryItem {

    /**
     * @return an md5 hash of the content of the artifact.
     */
    public abstract String getMd5();

    /**
     * @return an sha1 hash of the content of the artifact.
     */
    public abstract String getSha1();

    /**
     * @return an sha256 hash of the content of the artifact.
     */
    public abstract String getSha256();

    /**
     * @return Size of contents
     */
    public abstract long getLength();

    /**
     * @return timestamp for when the object was last modified
     */
    public abstract long getLastModified();

    public abstract String getName();

    /**
     * Artifacts are never folders, and this is final so subclasses cannot change that.
     * This is final, so no artifact subclass can report itself as a folder.
     */
    @Override
    public final boolean isFolder() {
        return false;
    }


}

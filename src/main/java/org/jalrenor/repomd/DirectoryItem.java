/*
 * Describes one entry in a path listing: its owning repo id, its path, and whether it is a folder.
 */
package org.jalrenor.repomd;

public interface DirectoryItem {

    String getRepoId();

    String getPath();

    boolean isFolder();
}

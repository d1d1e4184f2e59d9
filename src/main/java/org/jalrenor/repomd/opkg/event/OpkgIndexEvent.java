package org.jalrenor.repomd.opkg.event;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.IndexEvent;

/**
 * Subclasses give the feed folder to rebuild, and every package directly in that folder is re-indexed.
 */
public abstract class OpkgIndexEvent extends IndexEvent {
    protected OpkgIndexEvent(Artifact artifact) {
        super(artifact);
    }

    /**
     * The index path is the path containing the Opkg native index layout (Packages, Packages.gz, Packages.stamps, etc.).
     * @return The path containing the Opkg index layout files
     */
    public abstract String getIndexPath();
}

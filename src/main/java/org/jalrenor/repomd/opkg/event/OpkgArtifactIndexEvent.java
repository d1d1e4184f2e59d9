package org.jalrenor.repomd.opkg.event;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.util.PathUtils;

/**
 * A change of one .ipk: its feed is the folder that holds it ("" at the root).
 */
public class OpkgArtifactIndexEvent extends OpkgIndexEvent {

    public OpkgArtifactIndexEvent(Artifact artifact) {
        super(artifact);
    }

    @Override
    public String getIndexPath() {
        return PathUtils.getParent(getArtifact().getPath());
    }
}

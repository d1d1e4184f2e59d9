/*
 * Attaches a package name and version to an artifact for npm index events; Add and Delete differ
 * only by type, which NpmPackageMetadataIndexer checks with instanceof to decide which cached
 * version files to remove.
 */
package org.jalrenor.repomd.npm;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.IndexEvent;

public abstract class NpmIndexEvent extends IndexEvent {

    private final String name, version;

    protected NpmIndexEvent(Artifact artifact, String name, String version) {
        super(artifact);
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public static class Add extends NpmIndexEvent {
        public Add(Artifact artifact, String name, String version) {
            super(artifact, name, version);
        }
    }

    public static class Delete extends NpmIndexEvent {
        public Delete(Artifact artifact, String name, String version) {
            super(artifact, name, version);
        }
    }
}

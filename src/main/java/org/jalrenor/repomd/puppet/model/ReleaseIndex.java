/*
 * Pairs one module's indexed releases with the version named as latest; ReleasesToModules reads
 * both to pick the module's current release.
 */
package org.jalrenor.repomd.puppet.model;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

public class ReleaseIndex {
    private String latestVersion;
    private List<IndexedRelease> releases;

    public String getLatestVersion() {
        return latestVersion;
    }

    /**
     * Both setters throw NullPointerException on null, but the fields stay null until a setter is
     * called.
     */
    public void setLatestVersion(@Nonnull String latestVersion) {
        this.latestVersion = Objects.requireNonNull(latestVersion, "latest version is required");
    }

    public List<IndexedRelease> getReleases() {
        return releases;
    }

    public void setReleases(@Nonnull List<IndexedRelease> releases) {
        this.releases = Objects.requireNonNull(releases, "releases is required");
    }
}

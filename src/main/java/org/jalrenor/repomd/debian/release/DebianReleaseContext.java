package org.jalrenor.repomd.debian.release;

import org.jalrenor.repomd.debian.util.DebianAutomaticConstants;

/**
 * The place of one Release file: the repository root for {@link #TRIVIAL}, else dists/&lt;distribution&gt;.
 */
public class DebianReleaseContext {

    /**
     * The distribution name the trivial indexer passes to indexRelease.
     */
    public static final String TRIVIAL_DISTRIBUTION = "*Trivial*";

    public static final DebianReleaseContext TRIVIAL = new DebianReleaseContext(null);

    private final String distribution;

    private DebianReleaseContext(String distribution) {
        this.distribution = distribution;
    }

    public static DebianReleaseContext forDistribution(String distribution) {
        return TRIVIAL_DISTRIBUTION.equals(distribution) ? TRIVIAL : new DebianReleaseContext(distribution);
    }

    public boolean isTrivial() {
        return distribution == null;
    }

    public String getDistribution() {
        return distribution;
    }

    /**
     * The folder of the Release file, "" at the root.
     */
    public String getReleasePath() {
        return isTrivial() ? "" : DebianAutomaticConstants.DISTS_DIR + "/" + distribution;
    }
}

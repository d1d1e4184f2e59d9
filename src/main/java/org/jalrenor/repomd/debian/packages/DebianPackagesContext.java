/*
 * Identifies one Packages index by distribution, component and architecture, with value equality
 * over all three fields so it can serve as a map or set key. The TRIVIAL instance has all three
 * null and stands for the repository root. getBinaryPath and toString test for the root with
 * equals, not identity, so any context built from three nulls is also treated as the root.
 */
package org.jalrenor.repomd.debian.packages;

import java.util.Objects;

import org.jalrenor.repomd.debian.util.DebianAutomaticConstants;

/**
 * The place of one Packages index: dists/&lt;distribution&gt;/&lt;component&gt;/binary-&lt;architecture&gt;, or
 * the repository root for {@link #TRIVIAL}.
 */
public class DebianPackagesContext {

    public static final DebianPackagesContext TRIVIAL = new DebianPackagesContext(null, null, null);

    private final String distribution;
    private final String component;
    private final String architecture;

    public DebianPackagesContext(String distribution, String component, String architecture) {
        this.distribution = distribution;
        this.component = component;
        this.architecture = architecture;
    }

    public String getDistribution() {
        return distribution;
    }

    public String getComponent() {
        return component;
    }

    public String getArchitecture() {
        return architecture;
    }

    public String getBinaryPath() {
        if (this.equals(TRIVIAL)) {
            return "";
        }
        // Joins the parts under DISTS_DIR, e.g. ("stable", "main", "amd64") gives DISTS_DIR +
        // "/stable/main/binary-amd64"; the root case returned above yields "" instead.
        return DebianAutomaticConstants.DISTS_DIR + "/" + distribution + "/" + component + "/binary-" + architecture;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DebianPackagesContext that = (DebianPackagesContext) o;
        return Objects.equals(distribution, that.distribution) && Objects.equals(component, that.component)
                && Objects.equals(architecture, that.architecture);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, nulls allowed, so equal contexts
        // always share a hash.
        return Objects.hash(distribution, component, architecture);
    }

    @Override
    public String toString() {
        return equals(TRIVIAL) ? "[root]" : distribution + "/" + component + "/" + architecture;
    }
}

/*
 * Names one Packages index target by distribution, component and architecture, so the indexer can
 * gather such events in hash sets and drop duplicates.
 */
package org.jalrenor.repomd.debian.event;

import java.util.Objects;

import org.jalrenor.repomd.IndexEvent;

/**
 * A change to the packages of one distribution, component and architecture. It carries no
 * artifact: equality and hash use the three coordinates only.
 */
public class DebianIndexEvent extends IndexEvent {

    private final String distribution;
    private final String component;
    private final String architecture;

    public DebianIndexEvent(String distribution, String component, String architecture) {
        // The artifact is null, so getArtifact returns null for these events.
        super(null);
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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes means a subclass instance never equals a plain one.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DebianIndexEvent that = (DebianIndexEvent) o;
        return Objects.equals(distribution, that.distribution) && Objects.equals(component, that.component)
                && Objects.equals(architecture, that.architecture);
    }

    @Override
    public int hashCode() {
        // The hash uses the same three fields as equals, so equal events land in the same hash
        // bucket.
        return Objects.hash(distribution, component, architecture);
    }

    @Override
    public String toString() {
        // For example, "xenial", "main" and "amd64" print as "xenial/main/amd64". A null field
        // prints as "null".
        return distribution + "/" + component + "/" + architecture;
    }
}

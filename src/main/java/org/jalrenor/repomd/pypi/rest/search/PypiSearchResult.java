/*
 * Immutable holder for one search hit.
 */
package org.jalrenor.repomd.pypi.rest.search;

import java.util.Objects;

/**
 * One search hit; equal by name and version only.
 */
public class PypiSearchResult {

    private final String name;
    private final String version;
    private final String summary;
    private final int ordering;

    public PypiSearchResult(String name, String version, String summary, int ordering) {
        this.name = name;
        this.version = version;
        this.summary = summary;
        this.ordering = ordering;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getSummary() {
        return summary;
    }

    public int getOrdering() {
        return ordering;
    }

    @Override
    public boolean equals(Object o) {
        // Summary and ordering are left out, so two hits that differ only in those are equal and a
        // HashSet keeps just one.
        return o instanceof PypiSearchResult && Objects.equals(name, ((PypiSearchResult) o).name)
                && Objects.equals(version, ((PypiSearchResult) o).version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, version);
    }
}

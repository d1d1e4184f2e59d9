/*
 * Value object holding the sets of distributions, components and architectures that a deb package
 * belongs to. The constructor filters each input collection down to non-blank, de-duplicated
 * strings and turns null into an empty set, so the getters never return null. isValid needs at
 * least one value for each coordinate. The automatic indexer expands every combination of the
 * three sets into a packages context. NOT_FOUND has all three sets empty and is therefore invalid.
 */
package org.jalrenor.repomd.debian.event;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Holds distribution coordinates for a single deb package.
 * <p/>
 * Debian packages are in general referred using the three coordinates: Distribution,
 * Component and Architecture.
 */
public class DebianArtifactDistributionCoordinates {

    /**
     * All three sets end up empty, so isValid is false for this sentinel.
     */
    public static final DebianArtifactDistributionCoordinates NOT_FOUND = new DebianArtifactDistributionCoordinates(null, null, null);

    private final Set<String> distributions;
    private final Set<String> components;
    private final Set<String> architectures;

    /**
     * Each collection goes through uniqueValues; e.g. ["main", " ", "main", null] becomes
     * {"main"}.
     */
    public DebianArtifactDistributionCoordinates(Collection<String> distributions, Collection<String> components,
            Collection<String> architectures) {
        this.distributions = uniqueValues(distributions);
        this.components = uniqueValues(components);
        this.architectures = uniqueValues(architectures);
    }

    public Set<String> getDistributions() {
        return distributions;
    }

    public Set<String> getComponents() {
        return components;
    }

    public Set<String> getArchitectures() {
        return architectures;
    }

    /**
     * True only when each coordinate keeps at least one non-blank value; one empty set makes the
     * artifact unindexable.
     */
    public boolean isValid() {
        return !distributions.isEmpty() && !components.isEmpty() && !architectures.isEmpty();
    }

    @Override
    public String toString() {
        return String.format("distributions=%s, components=%s, architectures=%s", distributions, components,
                architectures);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        DebianArtifactDistributionCoordinates that = (DebianArtifactDistributionCoordinates) o;

        // Set equality ignores order and duplicates, so coordinates built from [a, b] and [b, b,
        // a] compare equal.
        if (distributions != null ? !distributions.equals(that.distributions) : that.distributions != null)
            return false;
        if (components != null ? !components.equals(that.components) : that.components != null)
            return false;
        if (architectures != null ? !architectures.equals(that.architectures) : that.architectures != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the three set hashes with the usual 31 multiplier, matching the fields compared
        // in equals.
        int result = distributions != null ? distributions.hashCode() : 0;
        result = 31 * result + (components != null ? components.hashCode() : 0);
        result = 31 * result + (architectures != null ? architectures.hashCode() : 0);
        return result;
    }

    /**
     * Null becomes the shared immutable empty set; otherwise blanks are dropped and duplicates
     * collapse into a new HashSet.
     */
    private static Set<String> uniqueValues(Collection<String> values) {
        if (values == null)
            return Collections.emptySet();
        else
            return Sets.newHashSet( Iterables.filter(values, notBlank) );
    }

    /**
     * Rejects null, empty and whitespace-only strings.
     */
    private static final Predicate<String> notBlank =
        new Predicate<String>() {
            @Override
            public boolean apply( @Nullable String s ) {
                return StringUtils.isNotBlank( s );
            }
        };


}

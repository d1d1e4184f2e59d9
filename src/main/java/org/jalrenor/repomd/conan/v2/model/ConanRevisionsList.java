/*
 * JSON body listing revisions for a recipe reference or a package reference. Revisions defaults to
 * an empty Guava TreeSet, so ConanRevision.compareTo orders the entries, and entries that compare
 * as equal are kept once.
 */
package org.jalrenor.repomd.conan.v2.model;

import com.google.common.collect.Sets;

import java.util.SortedSet;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class ConanRevisionsList {
    private String reference;
    private String packageReference;
    @NonNull
    private SortedSet<ConanRevision> revisions = Sets.newTreeSet();
}

/*
 * Holds a sorted set of index references that ConanSearchUtil.searchByPattern filters by pattern.
 */
package org.jalrenor.repomd.conan.search;

import java.util.SortedSet;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConanIndex {
    private SortedSet<String> packages;
}

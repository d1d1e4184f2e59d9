package org.jalrenor.repomd.conan.v2.model;

import jakarta.annotation.Nonnull;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Sorted newest first by time, then by revision; entries with null values sort last.
 */
@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class ConanRevision implements Comparable<ConanRevision> {

    private String revision;
    private String time;

    /**
     * Time and revision are compared as plain strings. Newest-first therefore holds only when time
     * strings sort lexically in time order. Example: time "b" comes before time "a".
     */
    @Override
    public int compareTo(@Nonnull ConanRevision o) {
        // An entry with a null time sorts after any entry with a time; two null times count as
        // equal times.
        if (time == null && o.time != null) {
            return 1;
        }
        if (o.time == null && time != null) {
            return -1;
        }
        int timeComparison = time == null ? 0 : time.compareTo(o.time);
        if (timeComparison != 0) {
            // Negating reverses the ascending string order. String.compareTo never returns
            // Integer.MIN_VALUE, so the negation cannot overflow.
            return -timeComparison;
        }
        // Revision breaks ties only when the times are equal. Unlike time, it is compared in
        // ascending order.
        if (revision == null) {
            return o.revision == null ? 0 : 1;
        }
        if (o.revision == null) {
            return -1;
        }
        return revision.compareTo(o.revision);
    }

    @Override
    public String toString() {
        return "revision='" + revision + '\'' + ", time='" + time + '\'';
    }
}

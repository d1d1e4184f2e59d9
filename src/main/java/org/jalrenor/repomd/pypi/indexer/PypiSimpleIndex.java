/*
 * Wraps a sorted set of index entries, which PypiIndexReader fills when parsing. Through toString
 * it renders as an HTML page with an api-version meta tag and one entry anchor per line, in name
 * order.
 */
package org.jalrenor.repomd.pypi.indexer;

import com.google.common.collect.Sets;

import java.util.SortedSet;

/**
 * Wraps the PyPI index.
 *
 */
public class PypiSimpleIndex {

    private static final String API_VERSION = "2";
    /**
     * This default is replaced by the constructor argument.
     */
    private SortedSet<PypiIndexEntry> entries = Sets.newTreeSet();

    public PypiSimpleIndex(SortedSet<PypiIndexEntry> entries) {
        this.entries = entries;
    }

    public SortedSet<PypiIndexEntry> getEntries() {
        return entries;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<html><head><title></title>");
        sb.append("<meta name=\"api-version\" value=\"").append(API_VERSION).append("\" /></head><body>\n");
        for (PypiIndexEntry entry : entries) {
            sb.append(entry.toString()).append('\n');
        }
        sb.append("</body></html>");
        return sb.toString();
    }
}

/*
 * One distribution's line in the simple index page, rendered as an HTML-escaped anchor with rel
 * internal or external. Ordering and equality look only at the name, so in a TreeSet an entry with
 * the same name but another link counts as the same element. PypiIndexer relies on this when it
 * removes entries by building one with an empty link.
 */
package org.jalrenor.repomd.pypi.indexer;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Represents an index entry of a single distribution.
 *
 */
public class PypiIndexEntry implements Comparable<PypiIndexEntry> {
    private final String name;
    private final String link;
    private final boolean external;

    public PypiIndexEntry(String name, String link, boolean external) {
        this.name = name;
        this.link = link;
        this.external = external;
    }

    public PypiIndexEntry(String name, String link) {
        this(name, link, false);
    }

    public String getName() {
        return name;
    }

    public String getLink() {
        return link;
    }

    @Override
    public String toString() {
        // Escaping here pairs with the unescaping PypiIndexReader does when it parses the page
        // back.
        return "<a href=\"" + StringEscapeUtils.escapeHtml(link) + "\" rel=\"" + (isExternal() ? "external" : "internal") +
                "\" >" + StringEscapeUtils.escapeHtml(name) + "</a>" +
                "<br/>";
    }

    @Override
    public int compareTo(@Nonnull PypiIndexEntry o) {
        // A null name sorts before everything else.
        if (name == null) {
            return -1;
        }
        if (o.name == null) {
            return 1;
        }
        return name.compareTo(o.name);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof PypiIndexEntry) && name.equals(((PypiIndexEntry) o).name);
    }

    @Override
    public int hashCode() {
        return this.name.hashCode();
    }

    public boolean isExternal() {
        return external;
    }
}

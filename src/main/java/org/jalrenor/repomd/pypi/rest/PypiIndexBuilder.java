package org.jalrenor.repomd.pypi.rest;

import com.google.common.collect.Sets;

import java.util.SortedSet;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.pypi.indexer.PypiIndexEntry;
import org.jalrenor.repomd.pypi.indexer.PypiSimpleIndex;
import org.jalrenor.repomd.pypi.model.PypiArtifact;
import org.jalrenor.repomd.util.PathUtils;

/**
 * Builds a distribution page: one link per file, relative to the given prefix, with its checksum as
 * the URL fragment that pip checks.
 */
public class PypiIndexBuilder {

    private final String prefix;

    public PypiIndexBuilder(String prefix) {
        this.prefix = prefix;
    }

    public PypiSimpleIndex build(Iterable<PypiArtifact> artifacts) {
        SortedSet<PypiIndexEntry> entries = Sets.newTreeSet();
        for (PypiArtifact artifact : artifacts) {
            String fragment = StringUtils.isNotBlank(artifact.getSha256())
                    ? "#sha256=" + artifact.getSha256() : "#md5=" + artifact.getMd5();
            entries.add(new PypiIndexEntry(PathUtils.getFileName(artifact.getPath()),
                    prefix + "/" + artifact.getPath() + fragment));
        }
        return new PypiSimpleIndex(entries);
    }
}

/*
 * Declares the three lookups an index source must provide: the repository-wide index, the page of
 * one distribution, and the page of one release.
 */
package org.jalrenor.repomd.pypi.indexer.local;

import java.io.IOException;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.pypi.indexer.PypiSimpleIndex;

/**
 * Gives the simple index pages of a repository.
 */
public abstract class PypiIndexProvider {

    public abstract PypiSimpleIndex getRepoIndex(Repo repo) throws IOException;

    public abstract PypiSimpleIndex getDistribution(Repo repo, String name);

    public abstract PypiSimpleIndex getRelease(Repo repo, String name, String version);
}

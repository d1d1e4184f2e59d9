package org.jalrenor.repomd.debian;

import java.util.Set;

import org.jalrenor.repomd.debian.util.DebianAutomaticConstants;
import org.jalrenor.repomd.dpkg.DpkgWorkContext;

public interface DebianRepoWorkContext extends DpkgWorkContext {

    /**
     * Architectures to be forced in index even if there are no packages for them in the repository.
     */
    Set<String> DEFAULT_FORCED_ARCHITECTURES = DebianAutomaticConstants.DEFAULT_FORCED_ARCHITECTURES;

    public Set<String> getForcedArchitectures();

    public String getOrigin();

    public String getLabel();

    /**
     * The automatic indexer calls this after writing each distribution's Packages indexes and
     * before building that distribution's Release index.
     */
    public void persistCurrentTransaction();

    public ArtifactAttributesProvider getArtifactAttributesProvider();
}

/*
 * Supplies the Puppet extractor and indexer with the module name to index, the attributes provider
 * used when converting metadata to releases, and endorsement and module-group values allowed
 * beyond the built-in ones.
 */
package org.jalrenor.repomd.puppet;

import java.util.Set;

import javax.annotation.Nonnull;

import org.jalrenor.repomd.WorkContext;
import org.jalrenor.repomd.puppet.common.ArtifactAttributesProvider;

/**
 * Interface for work context for puppet module
 *
 */
public interface PuppetWorkContext extends WorkContext {

    String getPackageName();

    @Nonnull
    ArtifactAttributesProvider getArtifactAttributesProvider();

    void triggerAsyncIndexCalc(String repoKey, String packageName);

    Set<String> getAdditionalEndorsements();

    Set<String> getAdditionalModuleGroup();

    Long getReindexPeriod();
}

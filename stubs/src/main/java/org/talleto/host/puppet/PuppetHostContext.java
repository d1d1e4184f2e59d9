package org.talleto.host.puppet;

import java.util.Set;

import javax.annotation.Nonnull;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.puppet.PuppetWorkContext;
import org.jalrenor.repomd.puppet.common.ArtifactAttributesProvider;
import org.talleto.host.HostUser;
import org.talleto.host.HostWorkContext;
import org.talleto.host.Storage;

/**
 * Server stand-in: the Puppet work context. The package name is the module of the current index
 * run; a reindex asked for by a request runs later on the format's own thread.
 */
public class PuppetHostContext extends HostWorkContext implements PuppetWorkContext {

    private static final ArtifactAttributesProvider ATTRIBUTES = new ArtifactAttributesProvider() {
        @Override
        public String getMd5(Artifact artifact) {
            return artifact.getMd5();
        }

        @Override
        public long getDownloads(Artifact artifact) {
            return 0;
        }

        @Override
        public long getCreatedAt(Artifact artifact) {
            return artifact.getLastModified();
        }
    };

    private String packageName;

    public PuppetHostContext(Storage storage, String repoKey, HostUser user) {
        super(storage, repoKey, user);
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Nonnull
    @Override
    public ArtifactAttributesProvider getArtifactAttributesProvider() {
        return ATTRIBUTES;
    }

    @Override
    public void triggerAsyncIndexCalc(String repoKey, String packageName) {
        PuppetFormat.reindexLater(getStorage(), repoKey, packageName);
    }

    @Override
    public Set<String> getAdditionalEndorsements() {
        return null;
    }

    @Override
    public Set<String> getAdditionalModuleGroup() {
        return null;
    }

    /** Null: the handler's default of 30 s. */
    @Override
    public Long getReindexPeriod() {
        return null;
    }
}

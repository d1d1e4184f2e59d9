package org.talleto.host.npm;

import org.jalrenor.repomd.npm.NpmWorkContext;
import org.talleto.host.HostUser;
import org.talleto.host.HostWorkContext;
import org.talleto.host.Storage;

/**
 * Server stand-in: the npm work context. System mode, the executor and its shutdown come from
 * HostWorkContext. The package name is set only for index runs.
 */
public class NpmHostContext extends HostWorkContext implements NpmWorkContext {

    private String packageName;

    public NpmHostContext(Storage storage, String repoKey, HostUser user) {
        super(storage, repoKey, user);
    }

    /**
     * http://host:port/api/npm as set from the request, else as the settings give it.
     */
    @Override
    public String getBaseUrl() {
        String baseUrl = super.getBaseUrl();
        return baseUrl != null ? baseUrl : "http://127.0.0.1:" + getStorage().settings().port() + "/api/npm";
    }

    @Override
    public String packageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public String licenseAttributeKey() {
        return "npm.license";
    }

    @Override
    public boolean sortByPublishDate() {
        return false;
    }
}

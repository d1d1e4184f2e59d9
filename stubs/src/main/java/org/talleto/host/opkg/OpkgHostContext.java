package org.talleto.host.opkg;

import org.jalrenor.repomd.opkg.OpkgRepoWorkContext;
import org.talleto.host.HostUser;
import org.talleto.host.HostWorkContext;
import org.talleto.host.Storage;
import org.talleto.host.debian.DebianHostContext;

/**
 * Server stand-in: the Opkg work context, with the signing key and passphrase of the settings
 * ({@code gpg.key.private}, {@code gpg.key.passphrase}, as for Debian).
 */
public class OpkgHostContext extends HostWorkContext implements OpkgRepoWorkContext {

    private String signingPassword;

    public OpkgHostContext(Storage storage, String repoKey, HostUser user) {
        super(storage, repoKey, user);
        signingPassword = storage.settings().get("gpg.key.passphrase");
    }

    @Override
    public String getSigningPrivateKey() {
        return DebianHostContext.signingKey(getStorage().settings());
    }

    @Override
    public String getSigningPassword() {
        return signingPassword;
    }

    @Override
    public void setSigningPassword(String signingPassword) {
        this.signingPassword = signingPassword;
    }

    @Override
    public String getRepoId() {
        return getRepoKey();
    }
}

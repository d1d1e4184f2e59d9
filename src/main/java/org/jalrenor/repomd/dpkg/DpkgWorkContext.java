/*
 * Extends WorkContext with a signing key and password and a repository id for dpkg work.
 */
package org.jalrenor.repomd.dpkg;

import org.jalrenor.repomd.WorkContext;

public interface DpkgWorkContext extends WorkContext {

    public String getSigningPrivateKey();

    public String getSigningPassword();

    public void setSigningPassword(String signingPassword);

    public String getRepoId();


}

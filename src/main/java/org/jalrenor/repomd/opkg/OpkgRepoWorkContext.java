/*
 * Opkg work context, adding nothing to what the Dpkg work context provides.
 */
package org.jalrenor.repomd.opkg;

import org.jalrenor.repomd.dpkg.DpkgWorkContext;

public interface OpkgRepoWorkContext extends DpkgWorkContext {
}

/*
 * Builds the box model for a named box from a properties string.
 */
package org.jalrenor.repomd.vagrant;

import org.jalrenor.repomd.vagrant.model.Box;

public interface BoxModelProvider {
    Box provide(String boxName, String properties);
}

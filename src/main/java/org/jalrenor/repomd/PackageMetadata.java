/*
 * Marker type with no members; implementations need only be Serializable.
 */
package org.jalrenor.repomd;

import java.io.Serializable;

public interface PackageMetadata extends Serializable {

}

/*
 * Supplies, for an artifact, its MD5 and Debian distribution coordinates, plus the attribute names
 * that hold the distribution, component and architecture.
 */
package org.jalrenor.repomd.debian;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.debian.event.DebianArtifactDistributionCoordinates;

public interface ArtifactAttributesProvider {
    String getMd5(Artifact artifact);

    DebianArtifactDistributionCoordinates getDebDistributionCoordinates(Artifact artifact);

    String getDistributionAttributeName();

    String getComponentAttributeName();

    String getArchitectureAttributeName();
}

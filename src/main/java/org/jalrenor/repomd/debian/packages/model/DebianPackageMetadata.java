package org.jalrenor.repomd.debian.packages.model;

import org.jalrenor.repomd.dpkg.model.DpkgMetadata;

/**
 * Metadata of a Debian package, as the older debian.packages classes name it.
 */
public class DebianPackageMetadata extends DpkgMetadata {
}

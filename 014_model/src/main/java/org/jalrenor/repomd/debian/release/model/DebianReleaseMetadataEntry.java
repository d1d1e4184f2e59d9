package org.jalrenor.repomd.debian.release.model;

import java.io.Serializable;

/**
 * Serializable field holder; unset strings stay null and size stays 0.
 */
public class DebianReleaseMetadataEntry implements Serializable {

    public String md5sum;
    public String sha1;
    public long size;
    public String path;
}

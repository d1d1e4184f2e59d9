package org.jalrenor.repomd.debian.release.model;

import java.io.Serializable;

/**
 * Fields are public and set directly; with no constructor, any checksum may stay null.
 * Serializable field holder; unset strings stay null and size stays 0.
 */
public class DebianReleaseMetadataEntry implements Serializable {

    public String path;
    public String md5sum;
    public String sha1;
    public String sha256;
    public long size;
}

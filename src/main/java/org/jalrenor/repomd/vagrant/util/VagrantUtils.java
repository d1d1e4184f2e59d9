/*
 * Holds shared key names for a box's name, version and provider.
 */
package org.jalrenor.repomd.vagrant.util;

public abstract class VagrantUtils {
    public static final String BOX_NAME = "box_name";
    public static final String BOX_VERSION = "box_version";
    public static final String BOX_PROVIDER = "box_provider";
}

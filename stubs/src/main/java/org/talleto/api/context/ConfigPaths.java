package org.talleto.api.context;

import com.google.common.collect.ImmutableMap;
import org.talleto.addon.AddonInfo;

/**
 * Stand-in for the server's installation paths, as far as the add-on manager reads them.
 */
public interface ConfigPaths {

    /** The installed add-ons by name; never null. */
    ImmutableMap<String, AddonInfo> getInstalledAddonPaths();
}

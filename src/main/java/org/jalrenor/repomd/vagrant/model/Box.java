/*
 * Holds a box's catalog data: its name, two descriptions and a set of versions, each looked up or
 * created by its version string.
 */
package org.jalrenor.repomd.vagrant.model;

import com.google.common.collect.Sets;

import java.util.Set;

@SuppressWarnings("PublicField")
public class Box {
    public String name;
    public String description;
    public String short_description;
    public Set<BoxVersion> versions = Sets.newHashSet();

    public Box(String name) {
        this.name = name;
    }

    public void addVersion(BoxVersion boxVersion) {
        versions.add(boxVersion);
    }

    /**
     * Scans versions one by one for an equal version string; if none matches, it creates, stores
     * and returns a new one, so later calls with that string return the same object.
     */
    public BoxVersion getOrCreateVersion(String version) {
        for (BoxVersion boxVersion : versions) {
            if (boxVersion.version.equals(version)) {
                return boxVersion;
            }
        }
        BoxVersion boxVersion = new BoxVersion(version);
        addVersion(boxVersion);
        return boxVersion;
    }
}

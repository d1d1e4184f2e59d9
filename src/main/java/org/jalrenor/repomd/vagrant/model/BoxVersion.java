/*
 * Holds one version of a box: its version string, a status that starts as active, optional
 * descriptions and a set of providers.
 */
package org.jalrenor.repomd.vagrant.model;

import com.google.common.collect.Sets;

import java.util.Set;

@SuppressWarnings("PublicField")
public class BoxVersion {
    public String version;
    public String status = "active";
    public String description_html;
    public String description_markdown;
    public Set<BoxProvider> providers = Sets.newHashSet();

    public BoxVersion(String version) {
        this.version = version;
    }

    /**
     * BoxProvider has no equals of its own, so each added object is kept, even one repeating a
     * name.
     */
    public void addProvider(BoxProvider boxProvider) {
        providers.add(boxProvider);
    }
}

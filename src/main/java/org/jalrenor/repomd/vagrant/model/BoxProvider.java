/*
 * Pairs a provider name with a URL for one box version.
 */
package org.jalrenor.repomd.vagrant.model;

public class BoxProvider {
    public String name;
    public String url;

    public BoxProvider(String name, String url) {
        this.name = name;
        this.url = url;
    }

}

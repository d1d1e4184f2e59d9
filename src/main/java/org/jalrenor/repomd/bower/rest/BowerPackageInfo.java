/*
 * Gives a registry entry value equality, so entries with equal name and url, nulls included, are
 * equal and hash alike.
 */
package org.jalrenor.repomd.bower.rest;

import java.util.Objects;

/**
 * A registry entry: the package name and its url.
 */
public class BowerPackageInfo {
    public String name;
    public String url;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because of instanceof, a subclass instance can equal a plain one.
        if (!(o instanceof BowerPackageInfo)) {
            return false;
        }
        BowerPackageInfo that = (BowerPackageInfo) o;
        return Objects.equals(name, that.name) && Objects.equals(url, that.url);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, url);
    }
}

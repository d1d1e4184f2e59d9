/*
 * Keeps an entity only if its id and its version both equal the given ones exactly and with case.
 * So foo does not match Foo and 1.0 does not match 1.0.0, while a null value matches only a null.
 */
package org.jalrenor.repomd.nuget.odata.filter;

import com.google.common.base.Predicate;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.nuget.odata.feed.PackageEntityV2;

/**
 * Keeps one version of one package id.
 */
public class NuGetByIdAndVersionFilter implements Predicate<PackageEntityV2> {

    private final String id;
    private final String version;

    public NuGetByIdAndVersionFilter(String id, String version) {
        this.id = id;
        this.version = version;
    }

    @Override
    public boolean apply(PackageEntityV2 entity) {
        return StringUtils.equals(id, entity.getId()) && StringUtils.equals(version, entity.getVersion());
    }
}

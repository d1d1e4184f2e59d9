package org.jalrenor.repomd.nuget.odata.filter;

import com.google.common.base.Predicate;

import org.jalrenor.repomd.nuget.odata.feed.PackageEntityV2;

/**
 * Keeps every package; the OData query of the request does the filtering.
 */
public class NuGetAcceptsAllFilter implements Predicate<PackageEntityV2> {

    @Override
    public boolean apply(PackageEntityV2 entity) {
        return true;
    }
}

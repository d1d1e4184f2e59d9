/*
 * Lower-cases the requested id once, with the default locale, and compares it with each entity's
 * lower-case id. A null id matches no entity.
 */
package org.jalrenor.repomd.nuget.odata.filter;

import com.google.common.base.Predicate;

import org.jalrenor.repomd.nuget.odata.feed.PackageEntityV2;

/**
 * Keeps every version of one package id, ignoring case.
 */
public class NuGetByIdFilter implements Predicate<PackageEntityV2> {

    private final String lowerCaseId;

    public NuGetByIdFilter(String id) {
        this.lowerCaseId = id != null ? id.toLowerCase() : null;
    }

    @Override
    public boolean apply(PackageEntityV2 entity) {
        return lowerCaseId != null && lowerCaseId.equals(entity.getLowerCaseId());
    }
}

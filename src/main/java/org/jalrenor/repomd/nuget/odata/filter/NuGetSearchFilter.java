package org.jalrenor.repomd.nuget.odata.filter;

import com.google.common.base.Predicate;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.nuget.odata.feed.PackageEntityV2;
import org.jalrenor.repomd.nuget.rest.request.NuGetSearchParameters;

/**
 * Search(): the search term is a case-insensitive part of the id, title, tags or description.
 * Prereleases count only with includePrerelease; the bare filters IsLatestVersion and
 * IsAbsoluteLatestVersion keep the latest versions only.
 */
public class NuGetSearchFilter implements Predicate<PackageEntityV2> {

    private final NuGetSearchParameters parameters;

    public NuGetSearchFilter(NuGetSearchParameters parameters) {
        this.parameters = parameters;
    }

    @Override
    public boolean apply(PackageEntityV2 entity) {
        if (!parameters.isIncludePrerelease() && entity.getIsPrerelease()) {
            return false;
        }
        String filter = StringUtils.trim(parameters.getFilter());
        if ("IsLatestVersion".equals(filter) && !entity.getIsLatestVersion()) {
            return false;
        }
        if ("IsAbsoluteLatestVersion".equals(filter) && !entity.getIsAbsoluteLatestVersion()) {
            return false;
        }
        String term = parameters.getSearchTerm();
        return StringUtils.isBlank(term)
                || StringUtils.containsIgnoreCase(entity.getId(), term)
                || StringUtils.containsIgnoreCase(entity.getTitle(), term)
                || StringUtils.containsIgnoreCase(entity.getTags(), term)
                || StringUtils.containsIgnoreCase(entity.getDescription(), term);
    }
}

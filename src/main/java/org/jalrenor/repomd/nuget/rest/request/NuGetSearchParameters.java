/*
 * Reads a feed request's query map once into final fields. NuGet function arguments (id,
 * searchTerm, includePrerelease, includeAllVersions, packageIds, versions) are trimmed and
 * unquoted. The OData options ($filter, $orderby, $skip, $top, $skiptoken) are kept raw for the
 * OData parser. Only the first value of each parameter is read.
 */
package org.jalrenor.repomd.nuget.rest.request;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringUtils;

/**
 * The query of a feed request. OData string values arrive quoted (id='Foo'); the quotes are
 * stripped. packageIds and versions are '|'-separated lists.
 */
public class NuGetSearchParameters {

    private final String id;
    private final String searchTerm;
    private final boolean includePrerelease;
    private final boolean includeAllVersions;
    private final List<String> packageIds;
    private final List<String> versions;
    private final String filter;
    private final String orderBy;
    private final String skip;
    private final String top;
    private final String skipToken;

    /**
     * A missing parameter gives null for strings, false for flags and an empty list for lists.
     */
    public NuGetSearchParameters(MultivaluedMap<String, String> queryParameters) {
        id = value(queryParameters, "id");
        searchTerm = value(queryParameters, "searchTerm");
        // After unquoting, 'true' becomes true. parseBoolean accepts "true" in any case; anything
        // else, null included, gives false.
        includePrerelease = Boolean.parseBoolean(value(queryParameters, "includePrerelease"));
        includeAllVersions = Boolean.parseBoolean(value(queryParameters, "includeAllVersions"));
        packageIds = list(value(queryParameters, "packageIds"));
        versions = list(value(queryParameters, "versions"));
        // Kept untrimmed and quoted; NuGetSearchFilter trims its own copy.
        filter = queryParameters.getFirst("$filter");
        orderBy = queryParameters.getFirst("$orderby");
        skip = queryParameters.getFirst("$skip");
        top = queryParameters.getFirst("$top");
        skipToken = queryParameters.getFirst("$skiptoken");
    }

    private static String value(MultivaluedMap<String, String> queryParameters, String name) {
        // trim passes null through, so an absent parameter stays null.
        String value = StringUtils.trim(queryParameters.getFirst(name));
        // Requiring length 2 stops a lone "'" from counting as both quotes. Example: " 'O''Brien'
        // " becomes O'Brien, and '' becomes the empty string.
        if (value != null && value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
            value = value.substring(1, value.length() - 1).replace("''", "'");
        }
        return value;
    }

    private static List<String> list(String value) {
        // Example: "A|B" gives [A, B], and "A||B" keeps an empty middle element. The result is
        // either fixed-size or immutable, so callers cannot add to it.
        return StringUtils.isBlank(value) ? Collections.<String>emptyList() : Arrays.asList(value.split("\\|"));
    }

    public String getId() {
        return id;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public boolean isIncludePrerelease() {
        return includePrerelease;
    }

    public boolean isIncludeAllVersions() {
        return includeAllVersions;
    }

    public List<String> getPackageIds() {
        return packageIds;
    }

    public List<String> getVersions() {
        return versions;
    }

    public String getFilter() {
        return filter;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public String getSkip() {
        return skip;
    }

    public String getTop() {
        return top;
    }

    public String getSkipToken() {
        return skipToken;
    }
}

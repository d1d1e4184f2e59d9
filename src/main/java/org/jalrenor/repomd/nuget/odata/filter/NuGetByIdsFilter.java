/*
 * Checks each entity against the request's parallel lists, where a version at index i belongs to
 * the id at index i. In order, it finds the entity's id in the list and drops prereleases unless
 * they are wanted. It then drops versions that are not above the paired one and applies the
 * latest-version rule. compareVersions does the version ordering.
 */
package org.jalrenor.repomd.nuget.odata.filter;

import com.google.common.base.Predicate;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.nuget.odata.feed.PackageEntityV2;
import org.jalrenor.repomd.nuget.rest.request.NuGetSearchParameters;

/**
 * GetUpdates(): keeps the versions of the requested ids that are above the version paired with
 * the id; only the latest one unless includeAllVersions, and prereleases only with
 * includePrerelease.
 */
public class NuGetByIdsFilter implements Predicate<PackageEntityV2> {

    private final NuGetSearchParameters parameters;

    public NuGetByIdsFilter(NuGetSearchParameters parameters) {
        this.parameters = parameters;
    }

    @Override
    public boolean apply(PackageEntityV2 entity) {
        List<String> ids = parameters.getPackageIds();
        int index = -1;
        // Stops at the first match, so a repeated id later in the list never has its paired
        // version used.
        for (int i = 0; i < ids.size() && index < 0; i++) {
            if (ids.get(i).trim().equalsIgnoreCase(entity.getId())) {
                index = i;
            }
        }
        if (index < 0 || (!parameters.isIncludePrerelease() && entity.getIsPrerelease())) {
            return false;
        }
        List<String> versions = parameters.getVersions();
        // An id without a paired version, as with ids [A, B] and versions [1.0] for B, skips this
        // lower bound.
        if (index < versions.size() && compareVersions(entity.getVersion(), versions.get(index).trim()) <= 0) {
            return false;
        }
        if (!parameters.isIncludeAllVersions()) {
            // With prereleases included the absolute latest flag decides; without them, the latest
            // flag decides.
            return parameters.isIncludePrerelease() ? entity.getIsAbsoluteLatestVersion() : entity.getIsLatestVersion();
        }
        return true;
    }

    /**
     * Compares NuGet versions: the numeric parts first (missing ones count as 0), then a release
     * beats its prereleases, and prerelease labels compare part by part.
     */
    public static int compareVersions(String v1, String v2) {
        // Build metadata after '+' is dropped and the rest is split at the first '-', so
        // 1.2.0-beta.2+abc gives [1.2.0, beta.2]; null gives [""].
        String[] a = StringUtils.substringBefore(StringUtils.defaultString(v1), "+").split("-", 2);
        String[] b = StringUtils.substringBefore(StringUtils.defaultString(v2), "+").split("-", 2);
        // Missing numeric parts count as 0, so 1.2 and 1.2.0 compare as equal.
        int result = compareParts(a[0].split("\\."), b[0].split("\\."), true);
        if (result != 0 || (a.length == 1 && b.length == 1)) {
            return result;
        }
        if (a.length == 1 || b.length == 1) {
            // A release beats its prerelease, so 1.0.0 against 1.0.0-rc gives 1.
            return a.length == 1 ? 1 : -1;
        }
        // Label parts are compared in turn, so beta.2 against beta.10 compares 2 with 10 as
        // numbers and gives -1.
        return compareParts(a[1].split("\\."), b[1].split("\\."), false);
    }

    private static int compareParts(String[] a, String[] b, boolean missingIsZero) {
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // In labels a shorter list ranks lower once its parts match, so beta against beta.1
            // gives -1.
            if (!missingIsZero && (i >= a.length || i >= b.length)) {
                return i >= a.length ? -1 : 1;
            }
            String x = i < a.length ? a[i] : "0";
            String y = i < b.length ? b[i] : "0";
            int result;
            // isNumeric returns true for an empty string, so the empty checks keep parseLong away
            // from empty parts; a run of digits beyond the long range makes parseLong throw.
            if (StringUtils.isNumeric(x) && StringUtils.isNumeric(y) && !x.isEmpty() && !y.isEmpty()) {
                result = Long.compare(Long.parseLong(x), Long.parseLong(y));
            } else {
                // Mixed or text parts compare as strings ignoring case, so 2 against beta compares
                // the characters '2' and 'b'.
                result = x.compareToIgnoreCase(y);
            }
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}

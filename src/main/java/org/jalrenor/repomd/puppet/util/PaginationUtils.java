/*
 * Fills in the pagination block of a modules or releases result in place and returns the same
 * object. Each generate method passes its own query URI path and the size of its current result
 * list to updatePagination, which copies the name, module groups, limit, offset and total into the
 * Pagination object.
 */
package org.jalrenor.repomd.puppet.util;

import org.jalrenor.repomd.puppet.model.Modules;
import org.jalrenor.repomd.puppet.model.Pagination;
import org.jalrenor.repomd.puppet.model.Releases;

import static org.jalrenor.repomd.puppet.util.PuppetUtils.DEFAULT_PAGINATION_LIMIT;
import static org.jalrenor.repomd.puppet.util.PuppetUtils.MODULES_URI_PATH;
import static org.jalrenor.repomd.puppet.util.PuppetUtils.RELEASES_URI_PATH;

public abstract class PaginationUtils {

    public static Modules generateModulesResult(Modules modules, String name, String moduleGroups, int limit, int offset) {

        updatePagination(modules.getPagination(), name, MODULES_URI_PATH, moduleGroups, limit, offset, modules.getResults().size());
        return modules;
    }

    public static Releases generateReleasesResult(Releases releases, String name, String moduleGroups, int limit, int offset) {
        updatePagination(releases.getPagination(), name, RELEASES_URI_PATH, moduleGroups, limit, offset, releases.getResults().size());
        return releases;
    }

    public static void updatePagination(Pagination pagination, String name, String urlPath, String moduleGroups, int limit, int offset, int total) {
        pagination.setModuleName(name);
        pagination.setUrlPath(urlPath);
        pagination.setModuleGroups(moduleGroups);
        // A limit of 0 means none was given, so the default of 20 is stored instead. Any other
        // value, including negatives or values above the maximum, is stored unchanged.
        if (limit != 0) {
            pagination.setLimit(limit);
        } else {
            pagination.setLimit(DEFAULT_PAGINATION_LIMIT);
        }
        pagination.setOffset(offset);
        // From the generate methods, total is the size of the result list they were handed.
        pagination.setTotal(total);
    }
}

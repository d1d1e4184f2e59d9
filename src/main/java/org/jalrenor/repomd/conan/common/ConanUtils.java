/*
 * Static helpers shared by the Conan handlers: they check package coordinates, build revision
 * lists, JAX-RS responses and exceptions, derive index and timestamp file paths, and extract
 * properties from deployed files. Timestamp handling starts from a deployed path and finds its
 * revision root folder. It then looks up the existing .timestamp artifact there and writes the
 * current time as system only when there is none, or when the override threshold applies and has
 * passed. Property extraction reads the coordinate segments from the path and parses a recipe or
 * conaninfo file. For a conaninfo file it also copies recipe-level attributes from the conanfile
 * of the same recipe revision.
 */
package org.jalrenor.repomd.conan.common;

import com.google.common.annotations.VisibleForTesting;

import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;

import lombok.NonNull;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.common.ArgUtils;
import org.jalrenor.common.iostreams.in.StringInputStream;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.conan.exceptions.ConanInfoException;
import org.jalrenor.repomd.conan.exceptions.UnAuthorizedWebAppException;
import org.jalrenor.repomd.conan.index.ConanFileParser;
import org.jalrenor.repomd.conan.index.ConanInfoParser;
import org.jalrenor.repomd.conan.index.ConanPackageMetadata;
import org.jalrenor.repomd.conan.index.ConanRecipeMetadata;
import org.jalrenor.repomd.conan.v2.model.ConanRevisionsList;
import org.jalrenor.repomd.conan.v2.rest.model.ConanPackageModel;
import org.jalrenor.repomd.util.CollectionUtils;
import org.jalrenor.repomd.util.PathUtils;
import org.jalrenor.repomd.v2.RepoService;
import org.jalrenor.repomd.v2.RepoWorkContext;

@Slf4j
@UtilityClass
public class ConanUtils {

    /**
     * Check if the package coordinates are missing either recipe revision or package revision.
     *
     * @param packageModel The package to check for
     * @param requireBoth  flag to determine whether the check will be for "at least one of them" or "both of them".
     *                     If true, will return true if either is empty, if false, will return true only if both are empty.
     * @return if both are empty or either of them is empty based on flag
     */
    public static boolean isCoordinatesMissing(ConanPackageModel packageModel, boolean requireBoth) {
        boolean rRevEmpty = StringUtils.isEmpty(packageModel.getRRev());
        boolean pRevEmpty = StringUtils.isEmpty(packageModel.getPRev());
        log.debug("rRev empty: {}, pRev empty: {}", rRevEmpty, pRevEmpty);
        // With requireBoth true, one empty revision is enough (rRev "abc", pRev null gives true);
        // with false, both must be empty (the same input gives false).
        return requireBoth ? rRevEmpty || pRevEmpty : rRevEmpty && pRevEmpty;
    }

    /**
     * Receive ConanPackageModel which should include at least name, version, user and channel.
     * The recipe revision is not validated here.
     */
    static void assertRecipeBasicArguments(ConanPackageModel packageModel) {
        ArgUtils.requireNonBlank(packageModel.getPackageName(), "name is required");
        ArgUtils.requireNonBlank(packageModel.getVersion(), "version is required");
        ArgUtils.requireNonBlank(packageModel.getUser(), "user is required");
        ArgUtils.requireNonBlank(packageModel.getChannel(), "channel is required");
    }

    /**
     * Only one reference field is set: the recipe reference when recipe is true, otherwise the
     * package reference; the revisions are left as the new ConanRevisionsList creates them.
     */
    public static ConanRevisionsList createEmptyRevisionsList(ConanPackageModel packageModel, boolean recipe) {
        ConanRevisionsList revisionList = new ConanRevisionsList();
        if (recipe) {
            revisionList.setReference(ConanPaths.getRecipeReference(packageModel));
        } else {
            revisionList.setPackageReference(ConanPaths.getPackageReference(packageModel));
        }
        return revisionList;
    }

    /**
     * @return Response with status "NOT_FOUND" with no entity.
     */
    public static Response buildNotFoundResponse() {
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    /**
     * Resolves the index file located in the given folder.
     *
     * @param contextPath the folder holding the index file
     * @return the path of the index file matching the given contextPath
     */
    public static String getIndexFilePath(String contextPath) {
        // A null or empty folder is rejected instead of producing a root-level "/index.json" path;
        // otherwise the trimmed folder gets "/index.json" appended.
        if (StringUtils.isEmpty(contextPath)) {
            throw new IllegalArgumentException("WorkContext must contain index file folder as contextPath");
        }
        return PathUtils.trimTrailingSlashes(contextPath) + "/index.json";
    }

    public static String getTimestampFilePath(String revisionRootFolder) {
        // Builds the .timestamp path inside a revision root folder; null or empty input throws
        // IllegalArgumentException instead of pointing at the repository root.
        if (StringUtils.isEmpty(revisionRootFolder)) {
            throw new IllegalArgumentException("revisionRootFolder is empty");
        }
        return PathUtils.trimTrailingSlashes(revisionRootFolder) + "/" + ".timestamp";
    }

    public static void writeTimestampAsSystem(RepoWorkContext context, RepoService repoService, String timestampPath) {
        context.doAsSystem(() -> {
            // The file content is the current epoch time in milliseconds as decimal text, written
            // from inside context.doAsSystem.
            String currentTimeInMillis = String.valueOf(System.currentTimeMillis());
            repoService.write(context.getRepoKey(), timestampPath, new StringInputStream(currentTimeInMillis));
            log.debug("Successfully written a timestamp at '{}' with value '{}'", timestampPath, currentTimeInMillis);
        });
    }

    public static void createTimestampFileIfNeeded(RepoWorkContext context, RepoService repoService, String path, boolean applyOverrideThreshold) {
        // Any recipe or package file path is first mapped to its revision root; paths that map to
        // no root are logged and skipped, so no timestamp is written for them.
        String revisionRootFolder = ConanPaths.getRevisionRootFolderByPath(path);
        if (StringUtils.isEmpty(revisionRootFolder)) {
            log.warn("Couldn't determine revision root of '{}'. Path is not of type recipe or package. " +
                    "Timestamp cannot be saved which will result in index inconsistency.", path);
            return;
        }

        createTimestampFileIfNeededForRevisionRoot(context, repoService, revisionRootFolder, applyOverrideThreshold);
    }

    public static void createTimestampFileIfNeededForRevisionRoot(RepoWorkContext context, RepoService repoService, String revisionRootFolder, boolean applyOverrideThreshold) {
        String timestampPath = getTimestampFilePath(revisionRootFolder);
        Artifact timestampArtifact = repoService.artifact(context.getRepoKey(), timestampPath);
        // A missing timestamp is always written; an existing one is rewritten only when
        // applyOverrideThreshold is true and the threshold has elapsed, e.g. an existing file with
        // the flag false returns without writing.
        if (timestampArtifact != null) {
            if (!applyOverrideThreshold || !shouldOverrideTimestamp(context, timestampArtifact)) {
                log.debug("Timestamp already exists at '{}', and the overwrite threshold has not passed yet - " +
                        ".timestamp file will not be overwritten and this revision will not be considered latest.", timestampPath);
                return;
            }
        }

        writeTimestampAsSystem(context, repoService, timestampPath);
    }

    private static boolean shouldOverrideTimestamp(RepoWorkContext context, Artifact timestamp) {
        // Compares the age of the existing file in milliseconds with the
        // OVERRIDE_TIME_MILLIS_PARAM value parsed as a long: a file last modified 6000 ms ago with
        // a threshold of 5000 is overwritten, while at 4000 ms it is kept.
        return System.currentTimeMillis() - timestamp.getLastModified() >= Long.parseLong(
                context.getParam("OVERRIDE_TIME_MILLIS_PARAM").toString()
        );
    }

    public static WebApplicationException createNotFoundException(ConanPackageModel packageModel) {
        // Unlike buildNotFoundResponse, this 404 carries a text body naming the recipe path, and
        // it is returned for the caller to throw.
        return new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity("Recipe not found: " + ConanPaths.getRecipePath(packageModel)).build());
    }

    public static void assertForceAuthenticationEnabled(@NonNull RepoWorkContext context) {
        // This is an identity comparison with Boolean.TRUE, so the exception comes only from a
        // Boolean true stored under FORCE_AUTHENTICATION_PARAM; a missing param or the string
        // "true" does not trigger it.
        if (Boolean.TRUE == context.getParam("FORCE_AUTHENTICATION_PARAM")) {
            throw new UnAuthorizedWebAppException();
        }
    }

    public static void assertNotFoundForEmptyRevisions(ConanRevisionsList conanRevisionsList) {
        // Turns an empty revision list into a 404 through NotFoundException.
        if (conanRevisionsList.getRevisions().isEmpty()) {
            throw new NotFoundException("Couldn't find revisions");
        }
    }

    /**
     * Extracts properties from a deployed file, enriches them from sibling files if necessary,
     * and returns them as a map.
     */
    public static Map<String, String> getPropertiesFromFile(String repoKey, String path, String content, RepoService repoService) {
        Map<String, String> props = new HashMap<>();
        // Null content yields an empty map with no path checks and no attribute lookups.
        if (content == null) {
            return props;
        }

        String[] tokens = path.split("/");
        // At least five segments are needed because indexes 0 to 4 are read below, e.g.
        // "u/zlib/1.0/stable" has four and returns an empty map.
        if (tokens.length < 5) {
            log.error("Invalid file path for deployment - too short: '{}'", path);
            return props;
        }

        // Segment order is user, name, version, channel, recipe revision:
        // "u/zlib/1.0/stable/abc/..." gives user u, name zlib, version 1.0, channel stable, rRev
        // abc.
        String packageName = tokens[1];
        String version = tokens[2];
        String user = tokens[0];
        String channel = tokens[3];
        String rRev = tokens[4];

        CollectionUtils.addNotNullPropertyToMap(props, "conan.package.name", packageName);
        CollectionUtils.addNotNullPropertyToMap(props, "conan.package.version", version);
        CollectionUtils.addNotNullPropertyToMap(props, "conan.package.user", user);
        CollectionUtils.addNotNullPropertyToMap(props, "conan.package.channel", channel);

        // Files that are neither a recipe nor a conaninfo file keep only the four coordinate
        // properties.
        if (ConanPaths.isPackageRecipe(path)) {
            ConanRecipeMetadata data = ConanFileParser.parseMetadata(content);
            CollectionUtils.addNotNullPropertyToMap(props, "conan.package.author", data.getAuthor());
            CollectionUtils.addNotNullPropertyToMap(props, "conan.package.license", data.getLicense());
            CollectionUtils.addNotNullPropertyToMap(props, "conan.package.url", data.getUrl());
            CollectionUtils.addNotNullPropertyToMap(props, "conan.package.vendor", data.getVendor());
        } else if (ConanPaths.isConanInfoFile(path)) {
            // A conaninfo file supplies no author, license, url or vendor, so these are read as
            // attributes already stored on the conanfile of the same recipe revision; null
            // attributes are not added.
            props.putAll(getPropertiesFromConanInfo(path, content));

            String conanFilePath = ConanPaths.getConanFilePath(user, packageName, version, channel, rRev);
            Object author = repoService.attributeHandler().getAttribute(repoKey, conanFilePath, "conan.package.author");
            Object license = repoService.attributeHandler().getAttribute(repoKey, conanFilePath, "conan.package.license");
            Object url = repoService.attributeHandler().getAttribute(repoKey, conanFilePath, "conan.package.url");
            Object vendor = repoService.attributeHandler().getAttribute(repoKey, conanFilePath, "conan.package.vendor");

            CollectionUtils.addNotNullPropertyToMap(props, "conan.package.author", author);
            CollectionUtils.addNotNullPropertyToMap(props, "conan.package.license", license);
            CollectionUtils.addNotNullPropertyToMap(props, "conan.package.url", url);
            CollectionUtils.addNotNullPropertyToMap(props, "conan.package.vendor", vendor);
        }

        return props;
    }

    @VisibleForTesting
    static Map<String, String> getPropertiesFromConanInfo(String path, String content) {
        Map<String, String> props = new HashMap<>();
        // Parse failures are logged and swallowed, so callers get only what was added before the
        // failure, often nothing.
        try {
            ConanPackageMetadata info = ConanInfoParser.parseMetadata(content);
            CollectionUtils.addNotNullPropertyToMap(props, "conan.recipe_hash", info.getRecipeHash());
            if (info.getSettings() != null) {
                // Settings and options become one prefixed property each, e.g. setting os=Linux
                // becomes conan.settings.os=Linux; put is called directly, so a null value is
                // stored as well.
                info.getSettings().forEach(item ->
                        props.put("conan.settings." + item.getKey(), item.getValue()));
            }
            if (info.getOptions() != null) {
                info.getOptions().forEach(item ->
                        props.put("conan.options." + item.getKey(), item.getValue()));
            }
            CollectionUtils.addNotNullPropertyToMap(props, "conan.requires", info.getFullRequires());
        } catch (ConanInfoException e) {
            log.error("Error parsing file {}:{} Exception: {}", path, content, e.getMessage());
        }
        return props;
    }
}

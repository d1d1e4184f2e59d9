package org.jalrenor.repomd.conan.common;

import jakarta.annotation.Nullable;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.repomd.conan.v2.rest.model.ConanPackageModel;

/**
 * Utility class for Conan paths in repositories.
 */
public class ConanPaths {
    public static final String CONANINFO = "conaninfo.txt";
    public static final String CONANFILE = "conanfile.py";
    public static final String CONANMANIFEST = "conanmanifest.txt";
    /**
     * Default-revision paths use this value for both the recipe revision and the package revision.
     */
    public static final String DEFAULT_REVISION = "0";
    public static final String EXPORT = "export";
    public static final String PACKAGE = "package";
    
    private ConanPaths() {
    }

    /**
     * Checks if the given path is a Conan info file.
     *
     * @param path The path to check.
     * @return True if the path is a Conan info file, false otherwise.
     */
    public static boolean isConanInfoFile(String path) {
        // Only the suffix is checked, so any file name ending in "conaninfo.txt" matches. A null
        // path throws NullPointerException.
        return path.endsWith(CONANINFO);
    }

    /**
     * Checks if the given path is a package recipe.
     *
     * @param path The path to check.
     * @return True if the path is a package recipe, false otherwise.
     */
    public static boolean isPackageRecipe(String path) {
        // Only the suffix is checked, not how deep the path is. The file must sit directly in a
        // folder whose name ends in "export".
        return path.endsWith("export/" + CONANFILE);
    }

    /**
     * Returns the recipe path for the given package name, version, user, and channel.
     *
     * @param packageName The package name.
     * @param version     The version.
     * @param user        The user.
     * @param channel     The channel.
     * @return The recipe path.
     */
    public static String getRecipePath(String packageName, String version, String user, String channel) {
        // Path order is user first, which differs from the reference order. For example ("zlib",
        // "1.2", "me", "stable") gives "me/zlib/1.2/stable". String.join writes a null element as
        // the text "null".
        return String.join("/", user, packageName, version, channel);
    }

    /**
     * Returns the recipe path including the recipe revision for the given package model.
     *
     * @param packageModel The package model.
     * @return The recipe path.
     */
    public static String getRecipePathWithRevision(ConanPackageModel packageModel) {
        return String.join("/",
                getRecipePath(
                        packageModel.getPackageName(),
                        packageModel.getVersion(),
                        packageModel.getUser(),
                        packageModel.getChannel()),
                packageModel.getRRev());
    }

    /**
     * Returns the recipe path for the given package model.
     *
     * @param packageModel The package model.
     * @return The recipe path.
     */
    public static String getRecipePath(ConanPackageModel packageModel) {
        return getRecipePath(
                packageModel.getPackageName(),
                packageModel.getVersion(),
                packageModel.getUser(),
                packageModel.getChannel()
        );
    }

    /**
     * Returns the recipe latest.json path for the given package model.
     *
     * @param packageModel The package model.
     * @return The recipe latest.json path.
     */
    public static String getRecipeLatestPath(ConanPackageModel packageModel) {
        // latest.json sits on the recipe path without any revision, e.g.
        // "me/zlib/1.2/stable/latest.json".
        return String.join("/", getRecipePath(packageModel), "latest.json");
    }

    /**
     * Returns the packages path for the given package model.
     *
     * @param packageModel The package model.
     * @return The packages path.
     */
    public static String getPackagesPathByRecipeRevision(ConanPackageModel packageModel) {
        // Ends at the "package" folder, without a package id or package revision.
        return String.join("/",
                packageModel.getUser(),
                packageModel.getPackageName(),
                packageModel.getVersion(),
                packageModel.getChannel(),
                packageModel.getRRev(),
                "package");
    }

    /**
     * Returns the package path for the given package model.
     *
     * @param packageModel The package model.
     * @return The package path.
     */
    public static String getPackagePathByRecipeRevision(ConanPackageModel packageModel) {
        // Ends at the package id, without the package revision.
        return String.join("/",
                packageModel.getUser(),
                packageModel.getPackageName(),
                packageModel.getVersion(),
                packageModel.getChannel(),
                packageModel.getRRev(),
                "package",
                packageModel.getPackageId());
    }

    /**
     * Returns the package latest.json path for the given package model.
     *
     * @param packageModel The package model.
     * @return The package latest.json path.
     */
    public static String getPackageLatestPathByRecipeRevision(ConanPackageModel packageModel) {
        // This layout has no "package" segment:
        // user/name/version/channel/rRev/packageId/latest.json.
        return String.join("/",
                packageModel.getUser(),
                packageModel.getPackageName(),
                packageModel.getVersion(),
                packageModel.getChannel(),
                packageModel.getRRev(),
                packageModel.getPackageId(),
                "latest.json");
    }

    /**
     * Returns the package path for the given package name, version, user, channel, and package ID.
     *
     * @param packageName The package name.
     * @param version     The version.
     * @param user        The user.
     * @param channel     The channel.
     * @param packageId   The package ID.
     * @return The package path.
     */
    public static String getPackagePathDefaultRevision(String packageName, String version, String user, String channel, String packageId) {
        // Both revisions are "0". For example ("zlib", "1.2", "me", "stable", "abc") gives
        // "me/zlib/1.2/stable/0/package/abc/0".
        return getPackagePath(packageName, version, user, channel, packageId, DEFAULT_REVISION, DEFAULT_REVISION);
    }

    /**
     * Returns the package path for the given package model.
     *
     * @param packageModel The package model.
     * @return The package path.
     */
    public static String getPackageFullPath(ConanPackageModel packageModel) {
        // The package file path is appended after the package revision segment.
        return String.join("/",
                getPackagePath(
                        packageModel.getPackageName(),
                        packageModel.getVersion(),
                        packageModel.getUser(),
                        packageModel.getChannel(),
                        packageModel.getPackageId(),
                        packageModel.getRRev(),
                        packageModel.getPRev()),
                packageModel.getPackageFilePath());
    }

    /**
     * Returns the package path for the given package model.
     *
     * @param packageModel The package model.
     * @return The package path.
     */
    public static String getPackagePath(ConanPackageModel packageModel) {
        return getPackagePath(
                packageModel.getPackageName(),
                packageModel.getVersion(),
                packageModel.getUser(),
                packageModel.getChannel(),
                packageModel.getPackageId(),
                packageModel.getRRev(),
                packageModel.getPRev());
    }

    /**
     * Returns the package path for the given package name, version, user, channel, package ID, recipe revision, and package revision.
     *
     * @param packageName The package name.
     * @param version     The version.
     * @param user        The user.
     * @param channel     The channel.
     * @param packageId   The package ID.
     * @param rRev        The recipe revision.
     * @param pRev        The package revision.
     * @return The package path.
     */
    private static String getPackagePath(String packageName, String version, String user, String channel, String packageId, String rRev, String pRev) {
        // The parameter order (packageId, rRev, pRev) differs from the path order (rRev,
        // "package", packageId, pRev). Callers must pass arguments in parameter order.
        return String.join("/", user, packageName, version, channel, rRev, "package", packageId, pRev);
    }

    /**
     * Returns the export path for the given package name, version, user, and channel, using the default revision.
     *
     * @param packageName The package name.
     * @param version     The version.
     * @param user        The user.
     * @param channel     The channel.
     * @return The export path.
     */
    public static String getExportPathDefaultRevision(String packageName, String version, String user, String channel) {
        // Gives "me/zlib/1.2/stable/0/export" for ("zlib", "1.2", "me", "stable").
        return getExportPath(packageName, version, user, channel, DEFAULT_REVISION);
    }

    /**
     * Returns the export path for the given package model.
     *
     * @param packageModel The package model.
     * @return The export path.
     */
    public static String getExportPathWithRevision(ConanPackageModel packageModel) {
        return getExportPath(
                packageModel.getPackageName(),
                packageModel.getVersion(),
                packageModel.getUser(),
                packageModel.getChannel(),
                packageModel.getRRev());
    }

    /**
     * Returns the export path for the given package model.
     *
     * @param packageModel The package model.
     * @return The export path.
     */
    public static String getExportFullPath(ConanPackageModel packageModel) {
        // The package file path is appended under the "export" folder.
        return String.join("/",
                getExportPath(
                        packageModel.getPackageName(),
                        packageModel.getVersion(),
                        packageModel.getUser(),
                        packageModel.getChannel(),
                        packageModel.getRRev()),
                packageModel.getPackageFilePath());
    }

    /**
     * Returns the files path for the given package model.
     *
     * @param packageModel The package model.
     * @return The files path.
     */
    public static String getFilesPathForRecipe(ConanPackageModel packageModel) {
        // Gives user/name/version/channel/rRev/files.json.
        return String.join("/", getRecipePathWithRevision(packageModel), "files.json");
    }

    /**
     * Returns the files path for the given package model.
     *
     * @param packageModel The package model.
     * @return The files path.
     */
    public static String getFilesPath(ConanPackageModel packageModel) {
        // As with the package latest.json path, there is no "package" segment here. pRev follows
        // the package id directly, before files.json.
        return String.join("/",
                packageModel.getUser(),
                packageModel.getPackageName(),
                packageModel.getVersion(),
                packageModel.getChannel(),
                packageModel.getRRev(),
                packageModel.getPackageId(),
                packageModel.getPRev(),
                "files.json");
    }

    /**
     * Returns the export path for the given package name, version, user, channel, and revision.
     *
     * @param packageName The package name.
     * @param version     The version.
     * @param user        The user.
     * @param channel     The channel.
     * @param rRev        The revision.
     * @return The export path.
     */
    public static String getExportPath(String packageName, String version, String user, String channel, String rRev) {
        return String.join("/", user, packageName, version, channel, rRev, "export");
    }

    /**
     * Returns the conanfile path for the given user, package name, version, channel, and revision.
     *
     * @param user        The user.
     * @param packageName The package name.
     * @param version     The version.
     * @param channel     The channel.
     * @param rRev        The revision.
     * @return The conanfile path.
     */
    public static String getConanFilePath(String user, String packageName, String version, String channel, String rRev) {
        // Always points at conanfile.py in the revision's export folder.
        return String.join("/", user, packageName, version, channel, rRev, "export", CONANFILE);
    }

    /**
     * Returns the recipe manifest file path for the given package coordinates and revision.
     *
     * @param packageName The package name.
     * @param version     The version.
     * @param user        The user.
     * @param channel     The channel.
     * @param revision    The revision.
     * @return The recipe manifest file path.
     */
    public static String getRecipeManifestPathWithRevision(String packageName, String version, String user, String channel, String revision) {
        // The parameter order starts with the package name, but the path starts with the user.
        return String.join("/",
                user,
                packageName,
                version,
                channel,
                revision,
                "export",
                CONANMANIFEST);
    }

    /**
     * Returns the package manifest file path for the given package model.
     *
     * @param packageModel The package model.
     * @return The package manifest file path.
     */
    public static String getPackageManifestPathWithRevision(ConanPackageModel packageModel) {
        // Gives user/name/version/channel/rRev/package/packageId/pRev/conanmanifest.txt.
        return String.join("/",
                packageModel.getUser(),
                packageModel.getPackageName(),
                packageModel.getVersion(),
                packageModel.getChannel(),
                packageModel.getRRev(),
                "package",
                packageModel.getPackageId(),
                packageModel.getPRev(),
                CONANMANIFEST);
    }

    /**
     * Returns the recipe reference for the given path.
     * Used for conan v1
     *
     * @param path The path.
     * @return The recipe reference.
     */
    public static String getRecipeReferenceV1(String path) {
        // The limit of 5 keeps everything after the channel in tokens[4], which is ignored. Fewer
        // than four segments throws ArrayIndexOutOfBoundsException. For example
        // "me/zlib/1.2/stable/0/export" gives "zlib/1.2@me/stable".
        String[] tokens = path.split("/", 5);
        String packageName = tokens[1];
        String version = tokens[2];
        String user = tokens[0];
        String channel = tokens[3];
        return getRecipeReference(packageName, version, user, channel);
    }

    /**
     * Returns the recipe reference for the given package model.
     *
     * @param packageModel The package model.
     * @return The recipe reference.
     */
    public static String getRecipeReference(ConanPackageModel packageModel) {
        return getRecipeReference(packageModel.getPackageName(), packageModel.getVersion(), packageModel.getUser(), packageModel.getChannel());
    }

    /**
     * Returns the recipe reference with the recipe revision for the given package model.
     *
     * @param packageModel The package model.
     * @return The recipe reference.
     */
    public static String getRecipeReferenceWithRRev(ConanPackageModel packageModel) {
        // Gives "zlib/1.2@me/stable#rRev".
        return String.join("#",
                getRecipeReference(
                        packageModel.getPackageName(),
                        packageModel.getVersion(),
                        packageModel.getUser(),
                        packageModel.getChannel()),
                packageModel.getRRev());
    }

    /**
     * Returns the recipe reference for the given package name, version, user, and channel.
     *
     * @param packageName The package name.
     * @param version     The version.
     * @param user        The user.
     * @param channel     The channel.
     * @return The recipe reference.
     */
    private static String getRecipeReference(String packageName, String version, String user, String channel) {
        // The reference order is name/version@user/channel, not the path order.
        return packageName + '/' + version + '@' + user + '/' + channel;
    }

    /**
     * Returns the package reference for the given package model.
     *
     * @param packageModel The package model.
     * @return The package reference.
     */
    public static String getPackageReference(ConanPackageModel packageModel) {
        // Gives name/version@user/channel#rRev:packageId, with no package revision.
        return packageModel.getPackageName() + '/' +
                packageModel.getVersion() + '@' +
                packageModel.getUser() + '/' +
                packageModel.getChannel() + '#' +
                packageModel.getRRev() + ':' +
                packageModel.getPackageId();
    }

    /**
     * Returns the package id from the given path.
     *
     * @param path The path.
     * @return The package id.
     */
    @Nullable
    public static String getPackageId(String path) {
        // Segment 6 is not checked to be "package", so any path with seven or more segments yields
        // its seventh segment.
        String[] tokens = path.split("/", 8);
        if (tokens.length >= 7) {
            return tokens[6];
        }
        return null;
    }

    /**
     * Returns the recipe revision from the given path.
     *
     * @param path The path.
     * @return The recipe revision.
     */
    @Nullable
    public static String getRRev(String path) {
        // Any path with at least five segments yields its fifth segment. It is not checked to be a
        // revision.
        String[] tokens = path.split("/", 8);
        if (tokens.length >= 5) {
            return tokens[4];
        }
        return null;
    }

    /**
     * Returns the package reference for the given path.
     *
     * @param path        The path.
     * @param includePRev Whether to include the package revision.
     * @return The package reference.
     */
    public static String getPackageReference(String path, boolean includePRev) {
        // Create the recipe reference based on the path
        String[] tokens = path.split("/", 8);
        // The path needs at least eight segments, otherwise ArrayIndexOutOfBoundsException. With
        // the limit of 8, tokens[7] holds everything after the package id, so the path should end
        // at the package revision.
        String recipeReference = getRecipeReference(tokens);
        String packageId = tokens[6];
        String pRev = tokens[7];
        String result = recipeReference + ":" + packageId;
        return includePRev ? result + '#' + pRev : result;
    }

    /**
     * Returns the recipe reference for the given tokens.
     *
     * @param tokens The tokens.
     * @return The recipe reference.
     */
    private static String getRecipeReference(String[] tokens) {
        String user = tokens[0];
        String packageName = tokens[1];
        String version = tokens[2];
        String channel = tokens[3];
        String rRev = tokens[4];
        // Gives name/version@user/channel#rRev.
        return packageName + '/' + version + '@' + user + '/' + channel + '#' + rRev;
    }

    /**
     * A revision root is the root folder of a revision for example for:
     * "username/pkg3/version3/channel3/rRev1/export/aa",
     * "username/pkg3/version3/channel3/rRev1/" is the revision root.
     * Returns the revision root by the given path.
     * If the path doesn't point to conan file in the revision root returns null.
     *
     * @param path The path.
     * @return The revision root.
     */
    @Nullable
    public static String getRevisionRootFolderByPath(String path) {
        ConanPathType conanPathType = getPathType(path);
        if (ConanPathType.RECIPE.equals(conanPathType)) {
            // Cuts after the fifth slash, keeping the trailing slash: "u/n/v/c/rRev/export/x"
            // gives "u/n/v/c/rRev/".
            return getPathByType(path, 5);
        }
        if (ConanPathType.PACKAGE.equals(conanPathType)) {
            // Cuts after the eighth slash. For example "u/n/v/c/r/package/id" has only seven
            // slashes, so it yields null.
            return getPathByType(path, 8);
        }
        return null;
    }

    /**
     * Determines the type of Conan path by its sixth segment.
     * 1. package folder - username/recipeName/recipeVersion/channel/rRev/"package"/packageId/pRev/<fileName>
     * 2. export folder - username/recipeName/recipeVersion/channel/rRev/"export"/<fileName>
     *
     * @param path The path.
     * @return The type of Conan path.
     */
    private static ConanPathType getPathType(String path) {
        // StringUtils.isEmpty also treats null as empty.
        if (StringUtils.isEmpty(path)) {
            return ConanPathType.UNKNOWN;
        }
        // A leading slash would add an empty first token and shift every segment, so paths must be
        // relative.
        String[] tokens = path.split("/");
        if (tokens.length >= 6) {
            String pathType = tokens[5];
            if (EXPORT.equals(pathType)) {
                return ConanPathType.RECIPE;
            } else if (PACKAGE.equals(pathType)) {
                return ConanPathType.PACKAGE;
            }
        }
        return ConanPathType.UNKNOWN;
    }

    /**
     * Returns the type of Conan path.
     *
     * @param path The path.
     * @return The type of Conan path.
     */
    public static ConanPathType getIndexTypeByPath(String path) {
        if (StringUtils.isEmpty(path)) {
            return ConanPathType.UNKNOWN;
        }
        String[] tokens = path.split("/");
        // Exact segment counts are used: 5 is a recipe revision folder and 8 is a package revision
        // folder. Split drops trailing empty tokens, so a trailing slash does not change the
        // count.
        if (5 == tokens.length) {
            return ConanPathType.RECIPE;
        }
        if (8 == tokens.length) {
            return ConanPathType.PACKAGE;
        }
        return ConanPathType.UNKNOWN;
    }

    /**
     * Returns the path by the given type.
     *
     * @param path               The path.
     * @param lastSlashLocation The location of the last slash.
     * @return The path by the given type.
     */
    private static String getPathByType(String path, int lastSlashLocation) {
        // Returns -1 when the path has fewer slashes than requested.
        int lastSlashIndex = StringUtils.ordinalIndexOf(path, "/", lastSlashLocation);
        if (lastSlashIndex == -1) {
            return null;
        }
        // The result keeps the slash, so revision roots always end with "/".
        return path.substring(0, lastSlashIndex + 1);
    }

    /**
     * Returns a revision root from folder path, in contrast to getRevisionRootFolderByPath, the given path is just
     * a folder, not representing a conan file (metadata file/subfolder).
     */
    @Nullable
    public static String getRevisionRootFromFolderPath(String folderPath) {
        // Parse path which is in the form: username/recipeName/recipeVersion/channel/rRev/package/<path>
        if (StringUtils.isEmpty(folderPath)) {
            return null;
        }
        String[] splittedRoot = folderPath.split("/");
        // Fewer than five segments cannot contain a recipe revision. Exactly five segments, or a
        // sixth segment other than "package", yield the recipe revision root.
        if (splittedRoot.length < 5) {
            return null;
        }
        // If pkg revision is in the path: username/recipeName/recipeVersion/channel/rRev/package/pkgId/pRev
        if (splittedRoot.length >= 6 && PACKAGE.equals(splittedRoot[5])) {
            // A package folder needs both the package id and the package revision to form a root.
            if (splittedRoot.length < 8) {
                return null;
            }
            return String.join("/", Arrays.copyOfRange(splittedRoot, 0, 8)) + "/";
        } else {
            // For export path: username/recipeName/recipeVersion/channel/rRev/export/<path>
            return String.join("/", Arrays.copyOfRange(splittedRoot, 0, 5)) + "/";
        }
    }

    /**
     * Returns the recipe revision root for the given package path.
     * for example "username/recipeName/recipeVersion/channel/rRev/package/aa" will return username/recipeName/recipeVersion/channel/rRev/
     *
     * @param packagePath The package path.
     * @return The recipe revision root.
     */
    @Nullable
    public static String getRecipeRevisionRootForPackagePath(String packagePath) {
        // Null or empty input returns null.
        if (StringUtils.isEmpty(packagePath)) {
            return null;
        }
        String[] splittedRoot = packagePath.split("/");
        // if package header type
        if (splittedRoot.length >= 6 && PACKAGE.equals(splittedRoot[5])) {
            // Only paths whose sixth segment is "package" qualify. Export paths return null.
            return String.join("/", Arrays.copyOfRange(splittedRoot, 0, 5)) + "/";
        }
        return null;
    }
}

/*
 * Answers Conan search requests for one repository and returns only the recipe references or
 * binaries the caller may read. search first requires read permission on the repository root. A
 * query that parses as an existing v1 or v2 reference is then returned as an exact hit. Any other
 * query is parsed into SearchParams and answered from the .conan/packages.ref.json index when
 * possible, or else from an artifact property search. searchPackages finds the conaninfo files of
 * one recipe by property. For non-v1 callers it keeps only those under the requested or latest
 * recipe revision. Both entry points share the query parser, which maps user-facing keys to
 * property names.
 */
package org.jalrenor.repomd.conan.rest.conans;

import static java.util.Map.entry;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;

import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.common.ExceptionLogUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.conan.common.ConanPaths;
import org.jalrenor.repomd.conan.common.ConanRecipeReference;
import org.jalrenor.repomd.conan.common.ConanUtils;
import org.jalrenor.repomd.conan.common.ConanV2RecipeReference;
import org.jalrenor.repomd.conan.common.LocalRepoHandlerCommon;
import org.jalrenor.repomd.conan.exceptions.ConanNotFoundException;
import org.jalrenor.repomd.conan.index.ConanPackageMetadata;
import org.jalrenor.repomd.conan.index.ConanPackageMetadataExtractor;
import org.jalrenor.repomd.conan.index.ConanPackagesIndexHelper;
import org.jalrenor.repomd.conan.search.ConanIndex;
import org.jalrenor.repomd.conan.search.ConanPackagesIndexByteSearcher;
import org.jalrenor.repomd.conan.search.ConanSearchUtil;
import org.jalrenor.repomd.conan.search.SearchParams;
import org.jalrenor.repomd.conan.v2.rest.model.ConanPackageModel;
import org.jalrenor.repomd.v2.RepoService;
import org.jalrenor.repomd.v2.RepoWorkContext;

@Slf4j
public class ConanSearch {
    /**
     * A reference segment equal to this value is dropped when a reference-style query is
     * rewritten. processToken also uses it to fill absent path fields.
     */
    private static final String MATCH_ALL_WILDCARD = "*";

    /**
     * Keys are lowercased before lookup, and both "name" and "package" reach the package name
     * property. Keys starting with "compiler" or "options." never reach this table, because
     * getQueryKey handles them first.
     */
    private static final Map<String, String> QUERY_KEYS = Map.ofEntries(
            entry("name", "conan.package.name"),
            entry("package", "conan.package.name"),
            entry("version", "conan.package.version"),
            entry("user", "conan.package.user"),
            entry("channel", "conan.package.channel"),
            entry("author", "conan.package.author"),
            entry("license", "conan.package.license"),
            entry("url", "conan.package.url"),
            entry("os", "conan.settings.os"),
            entry("arch", "conan.settings.arch"),
            entry("build_type", "conan.settings.build_type")
    );

    // If binary properties assumed we may skip name+version+user+channel.
    private static final Map<String, String> QUERY_BINARY_KEYS = Map.of(
            "os", "conan.settings.os",
            "arch", "conan.settings.arch",
            "build_type", "conan.settings.build_type"
    );

    private final RepoWorkContext context;
    private final RepoService repoService;
    /**
     * Used only to look up the latest recipe revision when a non-v1 package search gives none.
     */
    private final LocalRepoHandlerCommon localRepoHandlerCommon;

    public ConanSearch(@NonNull RepoWorkContext context, @NonNull RepoService repoService) {
        this.context = context;
        this.repoService = repoService;
        this.localRepoHandlerCommon = LocalRepoHandlerCommon.localRepoHandlerCommonFactory(context, repoService);
    }

    /**
     * Returns an empty set if the caller cannot read the repository root. A null query skips the
     * reference check, and parseQuery then yields empty params, so the index is used whenever it
     * exists.
     */
    public final Set<String> search(String query) {
        if (!repoService.permissionHandler().canRead(context.getRepoKey(), "")) {
            log.debug("No permission to read from repo {}", context.getRepoKey());
            return Sets.newHashSet();
        }
        try {
            // An existing reference short-circuits the search. It is returned cut at the first
            // '#', so a v2 query with a revision comes back without it.
            if (query != null && isQueryOfAReferenceThatExists(query)) {
                return Sets.newHashSet(adjustQueryIfNeeded(query));
            }
        } catch (ConanNotFoundException ex) {
            log.debug("Package not found for a valid reference {}", ex.getMessage());
            return Sets.newHashSet();
        }
        boolean indexExists = repoService.exists(this.context.getRepoKey(), ".conan/packages.ref.json");
        SearchParams searchParams = parseQuery(query);
        Set<String> result;
        // The index is used only when the file exists and every parsed property is one of the four
        // reference fields. A key such as os=Linux, or any compiler or option key, forces the
        // property search.
        if (!containsNonPackageModelProperties(searchParams.getProperties()) && indexExists) {
            result = searchByIndexFile(searchParams);
        } else {
            result = searchByProperties(searchParams);
        }

        // Every path is checked for read permission on its own and then turned into a v1 reference
        // string. The TreeSet sorts the results and merges paths that map to the same reference.
        Set<String> filteredResults = result.stream().filter(p -> repoService.permissionHandler().canRead(this.context.getRepoKey(), p))
                .map(ConanPaths::getRecipeReferenceV1).collect(Collectors.toCollection(TreeSet::new));
        log.trace("Search results {}", filteredResults);
        return filteredResults;
    }

    private Set<String> searchByIndexFile(SearchParams searchParams) {
        // Only a context parameter equal to Boolean.TRUE selects the byte scan. A missing value,
        // or any other value including the string "true", falls back to the in-memory search.
        boolean bufferedIndex = Boolean.TRUE.equals(context.getParam("BUFFERED_SEARCH_ENABLED"));
        log.trace("Searching for params {}, bufferedIndex={}", searchParams, bufferedIndex);
        try {
            if (bufferedIndex) {
                return searchByIndexFileByteScan(searchParams);
            } else {
                return searchByIndexFileLegacy(searchParams);
            }
        } catch (Exception e) {
            ExceptionLogUtils.debugOrWarn(log, "Error during getting the packages.", e);
            throw new NotFoundException("Error during getting the packages");
        }
    }

    private Set<String> searchByIndexFileLegacy(SearchParams searchParams) throws IOException {
        // Using legacy (memory-based) approach
        ConanPackagesIndexHelper indexHelper = new ConanPackagesIndexHelper(repoService);
        ConanIndex index = indexHelper.readPackagesIndex(context);
        Set<String> paths = ConanSearchUtil.searchByPattern(index, searchParams);
        return paths.stream().map(ConanSearchUtil::toValidationPath).collect(Collectors.toSet());
    }

    private Set<String> searchByIndexFileByteScan(SearchParams searchParams) throws IOException {
        // setSystem is undone in finally. This keeps the switch from outliving the call even when
        // reading or scanning the index throws.
        context.setSystem();
        try (InputStream inputStream = repoService.read(context.getRepoKey(), ".conan/packages.ref.json")) {
            return ConanPackagesIndexByteSearcher.search(inputStream, searchParams);
        } finally {
            context.unsetSystem();
        }
    }

    private Set<String> searchByProperties(SearchParams searchParams) {
        log.trace("Searching for properties {}", searchParams.getProperties());
        // Collects the path of every artifact whose properties match the parsed map. search later
        // maps these paths to references and merges duplicates.
        Iterable<Artifact> artifacts = repoService.finder().findArtifactsWithProperties(context.getRepoKey(), searchParams.getProperties(), null);
        Set<String> result = new HashSet<>();
        for (Artifact artifact : artifacts) {
            result.add(artifact.getPath());
        }
        return result;
    }

    @VisibleForTesting
    static boolean containsNonPackageModelProperties(Map<String, String> properties) {
        boolean otherPropsPresent = false;
        if (properties != null && !properties.isEmpty()) {
            HashMap<String, String> copyOfProperties = new HashMap<>(properties);
            copyOfProperties.remove("conan.package.name");
            copyOfProperties.remove("conan.package.version");
            copyOfProperties.remove("conan.package.user");
            copyOfProperties.remove("conan.package.channel");
            otherPropsPresent = copyOfProperties.size() > 0;
        }
        return otherPropsPresent;
    }

    @VisibleForTesting
    static String buildPathBySearchParams(SearchParams searchParams) {
        if (searchParams.getUser() == null && searchParams.getChannel() == null && searchParams.getPackageId() == null && searchParams.getVersion() == null) {
            return null;
        } else {
            return String.join("/",
                    processToken(searchParams.getUser()),
                    processToken(searchParams.getPackageId()),
                    processToken(searchParams.getVersion()),
                    processToken(searchParams.getChannel()));
        }
    }

    private static String processToken(String token) {
        return token == null ? MATCH_ALL_WILDCARD : token;
    }

    /**
     * Ignore query string starting from # to make compatible with conan 2
     *
     * @param query input value
     * @return the query without the part starting from #
     */
    private String adjustQueryIfNeeded(String query) {
        if (StringUtils.indexOf(query, "#") != -1) {
            return StringUtils.substringBefore(query, "#");
        } else {
            return query;
        }
    }

    /**
     * Checks if a Conan reference is valid and exists, supporting both Conan v1 and v2 reference formats.
     * v1 format: name/version@username/channel
     * v2 format: name/version@username/channel#recipeRevision
     */
    private boolean isQueryOfAReferenceThatExists(String query) {
        // Try v1 first, then v2
        try {
            // An IllegalArgumentException from fromReference means the query does not have v1
            // syntax, so the v2 parser gets a turn.
            ConanRecipeReference reference = ConanRecipeReference.fromReference(query);
            String recipePath = ConanPaths.getRecipePath(reference.getConanPackageModel());
            // Permission is checked before existence, so a forbidden recipe and an absent one lead
            // to the same ConanNotFoundException and message.
            if (repoService.permissionHandler().canRead(this.context.getRepoKey(), recipePath)
                    && repoService.exists(this.context.getRepoKey(), recipePath)) {
                return true;
            }
            throw new ConanNotFoundException("Conan recipe is doesn't exist or forbidden to user");
        } catch (IllegalArgumentException e) {
            log.debug("Not a v1 recipe reference: '{}', trying fallback to v2", query);
            try {
                ConanV2RecipeReference reference = ConanV2RecipeReference.fromReference(query);
                // The v2 check builds a path that includes the revision, so that exact recipe
                // revision must exist, not just the recipe.
                String recipePath = ConanPaths.getRecipePathWithRevision(reference.getConanPackageModel());
                if (repoService.permissionHandler().canRead(this.context.getRepoKey(), recipePath)
                        && repoService.exists(this.context.getRepoKey(), recipePath)) {
                    return true;
                }
                throw new ConanNotFoundException("Conan recipe is doesn't exist or forbidden to user");
            } catch (IllegalArgumentException e1) {
                log.debug("Not a v1/v2 recipe reference: '{}', returning original query", query);
                // Returning false sends the original query on to the pattern or property search in
                // search.
                return false;
            }
        }
    }

    /**
     * Throws a not-found exception when the recipe path is missing. Results are keyed by package
     * id, and a later artifact with the same id replaces an earlier one.
     */
    public final Map<String, SearchResultsPackageMetadata> searchPackages(ConanPackageModel packageModel, String query, boolean isV1) {
        Map<String, SearchResultsPackageMetadata> result = new HashMap<>();
        String recipePath = ConanPaths.getRecipePath(packageModel);
        if (!repoService.exists(this.context.getRepoKey(), recipePath)) {
            log.debug("Recipe not found: {}", recipePath);
            throw ConanUtils.createNotFoundException(packageModel);
        }
        Map<String, String> properties = new HashMap<>();
        properties.put("conan.package.name", packageModel.getPackageName());
        properties.put("conan.package.version", packageModel.getVersion());
        properties.put("conan.package.user", packageModel.getUser());
        properties.put("conan.package.channel", packageModel.getChannel());
        // The binary query accepts only os, arch, build_type, compiler* and options.* keys, none
        // of which maps to the four reference properties. A bare name or a reference-style query
        // such as zlib/1.0 is therefore rejected with 400.
        properties.putAll(parseBinaryQuery(query));

        Iterable<Artifact> artifacts = repoService.finder().findArtifactsWithProperties(this.context.getRepoKey(), properties, null);
        ConanPackageMetadataExtractor extractor = new ConanPackageMetadataExtractor(repoService);

        // The filters run in this order: conaninfo files, then revision, then read permission. The
        // revision filter can therefore trigger a latest-revision lookup for an artifact the
        // caller cannot read.
        StreamSupport.stream(artifacts.spliterator(), false)
                .filter(artifact -> ConanPaths.isConanInfoFile(artifact.getPath()))
                .filter(artifact -> filterAccordingToRevision(artifact, packageModel, isV1))
                .filter(artifact -> repoService.permissionHandler().canRead(this.context.getRepoKey(), artifact.getPath()))
                .forEach(artifact -> {
                    String packageId = ConanPaths.getPackageId(artifact.getPath());
                    // An artifact with an empty package id is logged and skipped rather than added
                    // under an empty key.
                    if (StringUtils.isNotEmpty(packageId)) {
                        ConanPackageMetadata info = extractor.extract(this.context, artifact);
                        result.put(packageId, new SearchResultsPackageMetadata(info));
                    } else {
                        log.warn("Couldn't detect package id for '{}'", artifact.getPath());
                    }
                });
        return result;
    }

    private boolean filterAccordingToRevision(Artifact artifact, ConanPackageModel packageModel, boolean isV1) {
        // v1 callers skip the revision filter, so conaninfo files from all revisions are kept.
        if (isV1) {
            return true;
        }
        String rRev = packageModel.getRRev();
        if (StringUtils.isEmpty(rRev)) {
            log.debug("RRev is not provided for package search");
            return isPathMatchingLatestRRev(artifact, packageModel);
        }
        return isUnderRecipeRevision(artifact, rRev);
    }

    private boolean isPathMatchingLatestRRev(Artifact artifact, ConanPackageModel packageModel) {
        // The latest revision is read back from packageModel after the call, so the lookup works
        // by filling in the model. Once the model holds the revision, later artifacts take the
        // direct branch in filterAccordingToRevision.
        localRepoHandlerCommon.findLatestRecipeRevision(packageModel);
        String rRev = packageModel.getRRev();
        if (StringUtils.isEmpty(rRev)) {
            log.warn("Couldn't find latest, check recipe index: {}", packageModel.toRecipeCoordinatesString());
            return false;
        }
        return isUnderRecipeRevision(artifact, rRev);
    }

    /**
     * Checks if path includes recipe revision and if the revision matches the provided one.
     * If the path has no recipe revision, the result is false.
     */
    private boolean isUnderRecipeRevision(Artifact artifact, String rRev) {
        String pathRevision = ConanPaths.getRRev(artifact.getPath());
        if (pathRevision == null) {
            log.warn("Couldn't detect recipe revision for '{}'", artifact.getPath());
        }
        // Both callers pass only a non-empty rRev, so this equals call cannot throw even when
        // pathRevision is null. A path without a revision is then simply excluded.
        return rRev.equals(pathRevision);
    }

    private static String getQueryKey(String key, Map<String, String> queryDict) {
        // Only the key is lowercased and values are kept as given. For example, "Compiler.version"
        // becomes "conan.settings.compiler.version", and "options.shared" becomes
        // "conan.options.shared". Any key starting with "compiler", even without a dot, takes the
        // settings prefix.
        key = key.toLowerCase();
        if (key.startsWith("compiler")) {
            return "conan.settings." + key;
        }
        if (key.startsWith("options.")) {
            return "conan." + key;
        }
        String result = queryDict.get(key);
        if (result == null) {
            log.debug("Unknown query key: {}", key);
            // The 400 response carries the unknown key in its body, so the client sees which key
            // was rejected.
            throw newWebApplicationException(Response.Status.BAD_REQUEST, "Unknown query key: " + key);
        }
        return result;
    }

    @VisibleForTesting
    static SearchParams parseQuery(String query) {
        SearchParams ret = new SearchParams();
        if (query == null) {
            return ret;
        }
        Map<String, String> properties = parseQueryBase(query, true, QUERY_KEYS);

        ret.setPackageId(properties.get("conan.package.name"));
        ret.setVersion(properties.get("conan.package.version"));
        ret.setUser(properties.get("conan.package.user"));
        ret.setChannel(properties.get("conan.package.channel"));

        ret.setProperties(properties);
        return ret;
    }

    private static Map<String, String> parseBinaryQuery(String query) {
        if (query == null) {
            // Returns a new mutable map, so the caller can add to it with putAll.
            return new HashMap<>();
        }
        return parseQueryBase(query, false, QUERY_BINARY_KEYS);
    }

    private static Map<String, String> parseQueryBase(String query, boolean allowSingleToken, Map<String, String> queryDict) {
        // A reference-like query (name/version@user/channel) is rewritten into a key=value query.
        // A query whose first part already holds '=' is a key=value query, so its values may hold
        // '/' or '@' (url=https://host/path, author=me@host).
        String[] partialRefTokens = query.replace("@", "/").split("/");
        if (partialRefTokens.length > 1 && !partialRefTokens[0].contains("=")) {
            StringBuilder newQuery = new StringBuilder();
            newQuery.append(partialRefTokens[0]);
            if (!MATCH_ALL_WILDCARD.equals(partialRefTokens[1])) {
                newQuery.append(", version=").append(partialRefTokens[1]);
            }
            if (partialRefTokens.length > 2 && !MATCH_ALL_WILDCARD.equals(partialRefTokens[2])) {
                newQuery.append(", user=").append(partialRefTokens[2]);
            }
            if (partialRefTokens.length > 3 && !MATCH_ALL_WILDCARD.equals(partialRefTokens[3])) {
                newQuery.append(", channel=").append(partialRefTokens[3]);
            }
            query = newQuery.toString();
        }

        // Lambda body reference to query. To get rid of questioned "may be non-final" everywhere.
        String effectiveQuery = query;
        Map<String, String> properties = new HashMap<>();
        forEachPropertyTokensInQuery(query, tokens -> {
            // Each comma-separated part must be a bare name, where that is allowed, or exactly one
            // key=value pair. A value containing '=' splits into three tokens and is rejected with
            // 400. When two keys map to the same property, such as name and package, the later one
            // wins.
            if (tokens.length == 1 && allowSingleToken) {
                // Consider name is assumed query.
                properties.put("conan.package.name", tokens[0]);
            } else if (tokens.length == 2) {
                String key = getQueryKey(tokens[0], queryDict);
                properties.put(key, tokens[1]);
            } else {
                log.debug("Unexpected query syntax: {}", effectiveQuery);
                throw newWebApplicationException(Response.Status.BAD_REQUEST, "Unexpected query syntax: " + effectiveQuery);
            }
        });
        return properties;
    }

    private static void forEachPropertyTokensInQuery(String query, Consumer<String[]> propTokensHandler) {
        query = normalizeQuery(query);

        // split drops trailing empty strings, so a trailing comma adds no extra token.
        String[] props = query.split(",");
        for (String prop : props) {
            String[] tokens = prop.split("=");
            propTokensHandler.accept(tokens);
        }
    }

    private static String normalizeQuery(String query) {
        // Only " AND " and " and ", with a space on each side, act as separators. All spaces are
        // then removed, so "os=Linux AND arch=x86" becomes "os=Linux,arch=x86" and no value can
        // keep a space.
        return query.replace(" AND ", " and ").replace(" and ", ",").replace(" ", "");
    }

    private static WebApplicationException newWebApplicationException(Response.Status status, String message) {
        // The message goes into the response entity, so the client receives it as the body of the
        // error status.
        return new WebApplicationException(Response.status(status).entity(message).build());
    }
}

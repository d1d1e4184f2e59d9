/*
 * Answers a PyPI search request against local artifacts and returns the matches as an XML response
 * body. The request is parsed from the stream, and its name and summary terms become wildcard
 * patterns on the pypi.name and pypi.summary attributes that uploads write. For OR, each term is
 * queried separately and the results are appended; otherwise all terms go to the repo in one
 * query. The artifacts are then turned into search results from their stored attributes.
 */
package org.jalrenor.repomd.pypi.rest.handler;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.InputStream;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.pypi.rest.search.PypiSearchRequest;
import org.jalrenor.repomd.pypi.rest.search.PypiSearchResponse;
import org.jalrenor.repomd.pypi.rest.search.PypiSearchResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PypiLocalSearchHelper {

    private static final Logger log = LoggerFactory.getLogger(PypiLocalSearchHelper.class);

    public Response search(Repo repo, InputStream stream) {
        List<PypiSearchResult> results = getSearchResults(repo, stream);
        PypiSearchResponse searchXmlResponse = new PypiSearchResponse(results);
        // The XML is built in a Writer and sent as a string, so the whole response is held in
        // memory.
        Writer writer = searchXmlResponse.asXml();
        return Response.ok(writer.toString()).build();
    }

    public List<PypiSearchResult> getSearchResults(Repo repo, InputStream stream) {
        final PypiSearchRequest searchRequest = PypiSearchRequest.fromStream(stream);
        final List<Artifact> artifacts = Lists.newArrayList();
        final Map<String, String> searchParams = searchRequest.getSearchParams();
        Map<String, String> globSearchParams = transformSearchParams(searchParams);
        // OR runs one query per term and concatenates the results, so an artifact matching both
        // name and summary is added twice. With no supported terms, this branch makes no query and
        // returns an empty list.
        if (searchRequest.getOperatorType().equals(PypiSearchRequest.OperatorType.OR)) {
            collectResultsFromEachParam(repo, artifacts, globSearchParams);
        } else {
            Iterables.addAll(artifacts, repo.findArtifacts(globSearchParams));
        }
        return artifactsToSearchResults(repo, artifacts);
    }

    private List<PypiSearchResult> artifactsToSearchResults(Repo repo, List<Artifact> artifacts) {
        int ordering = 0;
        // Artifacts lacking a name or version attribute are skipped and do not use up an ordering
        // number. Because the results go into a HashSet, the returned list follows the set's
        // iteration order, not artifact order. The ordering index is carried inside each result.
        final Set<PypiSearchResult> searchResults = Sets.newHashSetWithExpectedSize(artifacts.size());
        for (Artifact artifact : artifacts) {
            String name = (String) repo.getAttribute(artifact.getPath(), "pypi.name");
            String version = (String) repo.getAttribute(artifact.getPath(), "pypi.version");
            String summary = (String) repo.getAttribute(artifact.getPath(), "pypi.summary");
            if (name != null && version != null) {
                searchResults.add(new PypiSearchResult(name, version, summary != null ? summary : "UNKNOWN", ordering));
                ordering++;
            }
        }
        return Lists.newLinkedList(searchResults);
    }

    private void collectResultsFromEachParam(Repo repo, List<Artifact> artifacts, Map<String, String> globSearchParams) {
        for (Map.Entry<String, String> entry : globSearchParams.entrySet()) {
            Iterables.addAll(artifacts, repo.findArtifacts(ImmutableMap.of(entry.getKey(), entry.getValue())));
        }
    }

    private Map<String, String> transformSearchParams(Map<String, String> searchParams) {
        final Map<String, String> modifiedSearchParams = Maps.newHashMap();
        for (Map.Entry<String, String> entry : searchParams.entrySet()) {
            // Terms are wrapped as "%value%", so name "req" becomes pypi.name = "%req%". Keys
            // other than name and summary are logged and dropped.
            if ("name".equals(entry.getKey())) {
                modifiedSearchParams.put("pypi.name", "%" + entry.getValue() + "%");
            } else if ("summary".equals(entry.getKey())) {
                modifiedSearchParams.put("pypi.summary", "%" + entry.getValue() + "%");
            } else {
                log.warn("Unsupported search parameter {}", entry.getKey());
            }
        }
        return modifiedSearchParams;
    }
}

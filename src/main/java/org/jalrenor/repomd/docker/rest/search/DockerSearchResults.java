/*
 * JSON body of a search reply, with query, num_results and results written in that order.
 * addResult skips a name that is already listed, so the first description given for a name wins.
 * numResults is not updated by addResult.
 */
package org.jalrenor.repomd.docker.rest.search;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * Body of the v1 search answer; a repository name is listed once.
 */
@JsonPropertyOrder({"query", "num_results", "results"})
public class DockerSearchResults {

    public String query;

    @JsonProperty("num_results")
    public int numResults;

    public List<Result> results = new ArrayList<Result>();

    public void addResult(String name, String description) {
        for (Result result : results) {
            // A null name never matches here, so each addResult call with a null name appends a
            // new entry.
            if (result.name != null && result.name.equals(name)) {
                return;
            }
        }
        Result result = new Result();
        result.name = name;
        result.description = description;
        results.add(result);
    }

    public static class Result {
        public String name;
        public String description;
    }
}

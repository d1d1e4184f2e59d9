/*
 * Holds one page of module results for JSON output: pagination first, then results. Both fields
 * start non-null, and ALWAYS inclusion writes null values too.
 */
package org.jalrenor.repomd.puppet.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.ALWAYS)
@JsonPropertyOrder({"pagination", "results"})
public class Modules {

    @JsonProperty("pagination")
    private Pagination pagination = new Pagination();

    @JsonProperty("results")
    private List<Module> results = new ArrayList<>();

    public Pagination getPagination() {
        return pagination;
    }

    public void setPagination(@Nonnull Pagination pagination) {
        this.pagination = pagination;
    }

    @Nonnull
    public List<Module> getResults() {
        return results;
    }

    // Null is stored as Collections.emptyList(), so getResults never returns null. That list is
    // immutable, though, unlike the ArrayList created by default.
    public void setResults(List<Module> results) {
        this.results = results == null ? Collections.emptyList() : results;
    }
}

/*
 * Builds an odata4j QueryInfo from the request, runs it against the producer's "Packages" set and
 * wraps each returned entity as an Entry of one Feed. When the producer hands back a skip token,
 * it adds a next link: the request URI with that token and the unused part of $top. queryInfo is
 * static and package-visible so that CountResponseBuilder counts with exactly the same query.
 */
package org.jalrenor.repomd.nuget.odata.response;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.jalrenor.repomd.nuget.odata.feed.Entry;
import org.jalrenor.repomd.nuget.odata.feed.Feed;
import org.jalrenor.repomd.nuget.rest.request.NuGetSearchParameters;
import org.odata4j.core.OEntity;
import org.odata4j.producer.EntitiesResponse;
import org.odata4j.producer.ODataProducer;
import org.odata4j.producer.QueryInfo;
import org.odata4j.producer.resources.OptionsQueryParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the OData query of a feed request ($filter, $orderby, $skip, $top) over "Packages" and
 * builds the Atom feed. No match gives an empty feed; only a query that cannot run gives null.
 */
public class PackagesResponseBuilder {
    private static final Logger log = LoggerFactory.getLogger(PackagesResponseBuilder.class);

    private final ODataProducer producer;
    private final NuGetSearchParameters parameters;

    public PackagesResponseBuilder(ODataProducer producer, NuGetSearchParameters parameters) {
        this.producer = producer;
        this.parameters = parameters;
    }

    public Feed createResponse(String title, UriInfo uriInfo, String baseUrl, boolean xmlAttributes) {
        EntitiesResponse response;
        QueryInfo queryInfo;
        try {
            // Parsing runs inside the try as well. A malformed $filter, $orderby, $skip or $top is
            // therefore caught and logged just like a failure in the producer.
            queryInfo = queryInfo(parameters);
            response = producer.getEntities("Packages", queryInfo);
        } catch (RuntimeException e) {
            // The request URI in the log identifies the failing query; callers must expect the
            // null result.
            log.warn("Unable to run the NuGet query '{}': {}", uriInfo.getRequestUri(), e.getMessage());
            return null;
        }
        List<Entry> entries = new ArrayList<>();
        for (OEntity entity : response.getEntities()) {
            entries.add(new Entry(entity, baseUrl, xmlAttributes));
        }
        // entries.size() is how many entries this page delivered, and nextHref subtracts it from
        // $top.
        return new Feed(baseUrl, title, entries, nextHref(uriInfo, queryInfo, response, entries.size()));
    }

    /**
     * The producer gives a skip token when entries remain; the next page starts after it, within
     * what is left of $top.
     */
    private String nextHref(UriInfo uriInfo, QueryInfo queryInfo, EntitiesResponse response, int delivered) {
        // Without a token the producer has nothing left, so the feed gets no next link.
        if (response.getSkipToken() == null) {
            return null;
        }
        // $skip is removed and $skiptoken set, so the skip token alone marks where the next page
        // starts; all other request parameters stay as they were.
        UriBuilder next = uriInfo.getRequestUriBuilder().replaceQueryParam("$skip")
                .replaceQueryParam("$skiptoken", response.getSkipToken());
        if (queryInfo.top != null) {
            // Example: a request with $top=100 whose page held 40 entries gets a next link with
            // $top=60. If 100 were delivered, remaining is 0 and there is no next link.
            int remaining = queryInfo.top - delivered;
            if (remaining <= 0) {
                return null;
            }
            // When the request had no $top, queryInfo.top is null and the link carries no $top
            // either.
            next.replaceQueryParam("$top", remaining);
        }
        return next.build().toString();
    }

    /**
     * odata4j rejects bare boolean properties, so IsLatestVersion and IsAbsoluteLatestVersion
     * become comparisons first.
     */
    static QueryInfo queryInfo(NuGetSearchParameters parameters) {
        String filter = parameters.getFilter();
        if (filter != null) {
            // Example: "IsLatestVersion" becomes "(IsLatestVersion eq true)". The lookahead leaves
            // "IsLatestVersion eq false" unchanged, and the word boundaries keep longer names that
            // merely contain either word from matching.
            filter = filter.replaceAll("\\b(IsLatestVersion|IsAbsoluteLatestVersion)\\b(?!\\s+(eq|ne)\\b)", "($1 eq true)");
        }
        // Only $filter is null-checked here; the other options go to the parser exactly as they
        // arrived.
        return QueryInfo.newBuilder()
                .setFilter(filter != null ? OptionsQueryParser.parseFilter(filter) : null)
                .setOrderBy(OptionsQueryParser.parseOrderBy(parameters.getOrderBy()))
                .setSkip(OptionsQueryParser.parseSkip(parameters.getSkip()))
                .setTop(OptionsQueryParser.parseTop(parameters.getTop()))
                .setSkipToken(OptionsQueryParser.parseSkipToken(parameters.getSkipToken()))
                .build();
    }
}

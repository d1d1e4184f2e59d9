package org.jalrenor.repomd.nuget.odata.response;

import org.jalrenor.repomd.nuget.rest.request.NuGetSearchParameters;
import org.odata4j.producer.ODataProducer;

/**
 * The /$count form of a feed: the number of packages the same query gives.
 */
public class CountResponseBuilder {

    private final ODataProducer producer;
    private final NuGetSearchParameters parameters;

    public CountResponseBuilder(ODataProducer producer, NuGetSearchParameters parameters) {
        this.producer = producer;
        this.parameters = parameters;
    }

    public long createResponse() {
        return producer.getEntitiesCount("Packages", PackagesResponseBuilder.queryInfo(parameters)).getCount();
    }
}

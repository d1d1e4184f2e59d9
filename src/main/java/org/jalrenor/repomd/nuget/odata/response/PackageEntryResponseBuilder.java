/*
 * Looks up one package in the producer's "Packages" set by its parsed key and wraps the entity as
 * an Entry. A key that does not parse, or names no package, gives null instead of an exception.
 */
package org.jalrenor.repomd.nuget.odata.response;

import org.jalrenor.repomd.nuget.odata.feed.Entry;
import org.jalrenor.repomd.nuget.rest.request.NuGetSearchParameters;
import org.odata4j.core.OEntityKey;
import org.odata4j.exceptions.NotFoundException;
import org.odata4j.producer.EntityResponse;
import org.odata4j.producer.ODataProducer;

/**
 * One package entry by its key, e.g. Id='Foo',Version='1.2.0'; null when there is none.
 */
public class PackageEntryResponseBuilder {

    private final ODataProducer producer;
    private final NuGetSearchParameters parameters;

    public PackageEntryResponseBuilder(ODataProducer producer, NuGetSearchParameters parameters) {
        this.producer = producer;
        this.parameters = parameters;
    }

    public Entry createResponse(String key, String baseUrl) {
        EntityResponse response;
        try {
            // OEntityKey.parse reads the text between the parentheses of the URL. A
            // NotFoundException or IllegalArgumentException thrown here becomes null through the
            // catch below.
            response = producer.getEntity("Packages", OEntityKey.parse(key), null);
        } catch (NotFoundException | IllegalArgumentException e) {
            return null;
        }
        // The third Entry argument is the flag that PackagesResponseBuilder passes as
        // xmlAttributes; a single entry always sets it to true.
        return response != null && response.getEntity() != null ? new Entry(response.getEntity(), baseUrl, true) : null;
    }
}

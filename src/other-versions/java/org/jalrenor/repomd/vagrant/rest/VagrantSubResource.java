/*
 * Serves a box's catalog over HTTP under the {boxName} path segment. HEAD is passed straight to
 * the head handler, while GET asks the model provider for the box and writes it out as JSON. Both
 * collaborators come from the constructor and are reused for every request. The optional
 * properties query value reaches them unchanged, or as null when it is absent.
 */
package org.jalrenor.repomd.vagrant.rest;

import java.io.IOException;

import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;
import org.jalrenor.repomd.vagrant.BoxModelProvider;
import org.jalrenor.repomd.vagrant.model.Box;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VagrantSubResource {
    private static final Logger log = LoggerFactory.getLogger(VagrantSubResource.class);

    private BoxModelProvider provider;
    private BoxHeadHandler headHandler;

    public VagrantSubResource(BoxModelProvider provider, BoxHeadHandler headHandler) {
        this.provider = provider;
        this.headHandler = headHandler;
    }

    @HEAD
    @Path("{boxName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response head(@PathParam("boxName") final String boxName,
            @QueryParam("properties") String properties) {
        return headHandler.head(boxName, properties);
    }

    @GET
    @Path("{boxName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response packageInfo(@PathParam("boxName") final String boxName,
            @QueryParam("properties") String properties) {
        // The box is serialized as provided, and Jackson writes its public fields, so names such
        // as short_description become the JSON keys.
        Box box = provider.provide(boxName, properties);

        // Each request builds a fresh mapper with default settings.
        ObjectMapper mapper = new ObjectMapper();
        String boxCatalog;

        try {
            boxCatalog = mapper.writeValueAsString(box);
            return Response.status(Response.Status.OK)
                    .type(MediaType.APPLICATION_JSON_TYPE).entity(boxCatalog).build();
        } catch (IOException e) {
            // A serialization failure is logged with its cause, then reported to the client as
            // status 500 with a fixed message instead of the exception text.
            log.error("Unable to serialize box catalog for " + boxName, e);
            throw new WebApplicationException(Response.status(500).entity("Unable to serialize box catalog").build());
        }
    }
}

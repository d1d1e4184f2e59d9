/*
 * Serves Vagrant box metadata over JAX-RS as a sub-resource, for callers in the admin or user
 * role. A HEAD on a box name is handed entirely to the injected head handler. A GET on a box name
 * asks the provider for a Box and returns it serialized to JSON with Jackson. A GET on the root
 * path only confirms that the resource answers.
 */
package org.jalrenor.repomd.vagrant.rest;

import java.io.IOException;

import javax.annotation.security.RolesAllowed;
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

@RolesAllowed({"admin", "user"})
public class VagrantSubResource {
    private final static Logger log = LoggerFactory.getLogger(VagrantSubResource.class);

    private BoxModelProvider provider;
    private BoxHeadHandler headHandler;

    public VagrantSubResource(BoxModelProvider provider, BoxHeadHandler headHandler) {
        this.provider = provider;
        this.headHandler = headHandler;
    }


    @HEAD
    @Path("{boxName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response head(@PathParam("boxName") String boxName, @QueryParam("properties") String properties) {
        // Status and headers come wholly from the head handler; the provider is not consulted
        // here.
        return headHandler.head(boxName, properties);
    }


    @GET
    @Path("{boxName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response packageInfo(@PathParam("boxName") String boxName, @QueryParam("properties") String properties) {
        // The properties query value is passed on unchanged and is null when the request omits it.
        Box box = provider.provide(boxName, properties);

        ObjectMapper mapper = new ObjectMapper();
        try {
            String boxCatalog = mapper.writeValueAsString(box);
            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(boxCatalog).build();
        } catch (IOException e) {
            log.error("Unable to serialize box catalog for " + boxName, e);
            // A serialization failure becomes a 500 with a fixed message; the cause is only
            // logged.
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity("Unable to serialize box catalog").build());
        }
    }


    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response repoInfo() {
        // Returns 200 with no body, despite declaring JSON output.
        return Response.ok().build();
    }
}

/*
 * Serves one repository's PyPI-style HTTP endpoints through JAX-RS: GETs for the simple index,
 * distribution pages and package files, and POSTs for multipart forms and XML search. Most methods
 * hand off to the shared handler, always passing the repo and request context fixed at
 * construction. Multipart posts are split into known form fields, which fill a request builder,
 * and leftover fields, which are parsed as package metadata. The built request's action then
 * chooses between upload and register.
 */
package org.jalrenor.repomd.pypi.rest;

import com.google.common.collect.Maps;
import com.sun.jersey.multipart.FormDataBodyPart;
import com.sun.jersey.multipart.FormDataMultiPart;

import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.pypi.PypiMetadataParser;
import org.jalrenor.repomd.pypi.rest.handler.PypiRepoHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PypiSubResource {
    private static final Logger log = LoggerFactory.getLogger(PypiSubResource.class);

    private final Repo repo;
    private final PypiRepoHandler handler;
    /**
     * Its servlet request supplies the path info used for the trailing-slash redirects, and the
     * context goes along with every handler call.
     */
    private final PypiRequestContext context;

    public PypiSubResource(Repo repo, PypiRepoHandler handler, PypiRequestContext context) {
        this.repo = repo;
        this.handler = handler;
        this.context = context;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response repoInfo() {
        // Returns an empty 200 with no body.
        return Response.ok().build();
    }

    @GET
    @Path("/simple/{name}")
    @Produces("text/html")
    public Response getDistribution(@PathParam("name") String distributionName) {
        // A request for "/simple/foo" gets a 301 to "/simple/foo/". Only paths already ending in
        // "/" reach the handler.
        String pathInfo = context.httpRequest.getPathInfo();
        if (!pathInfo.endsWith("/"))
            return Response.status(Response.Status.MOVED_PERMANENTLY).location(URI.create(pathInfo + '/')).build();

        return handler.getDistribution(repo, distributionName, context);
    }

    @GET
    @Path("/simple/{name}/{version}")
    @Produces("text/html")
    public Response getRelease(@PathParam("name") String distributionName, @PathParam("version") String releaseVersion) {
        // Always answers 404, whatever name and version are given.
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    @GET
    @Path("/simple")
    @Produces("text/html")
    public Response list() {
        String pathInfo = context.httpRequest.getPathInfo();
        if (!pathInfo.endsWith("/"))
            return Response.status(Response.Status.MOVED_PERMANENTLY).location(URI.create(pathInfo + '/')).build();

        return handler.getRepoList(repo, context);
    }


    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Response handleMultipartForm(FormDataMultiPart multiPart) {

        HashMap<String, String> metadataFields = Maps.newHashMap();
        PypiFormRequest.PypiFormRequestBuilder builder = PypiFormRequest.builder();
        // Each field name is checked against the builder's known set. Names outside it go into the
        // metadata map, and only one value per name is kept there.
        for (String fieldName : multiPart.getFields().keySet()) {
            if (PypiFormRequest.FORM_REQUEST_FIELDS.contains(fieldName))
                addFormField(multiPart.getField(fieldName), builder);
            else {
                metadataFields.put(fieldName, multiPart.getField(fieldName).getValue());
            }
        }
        // Metadata is set only after the loop, so every non-form field is parsed together in one
        // pass.
        builder.metadata(new PypiMetadataParser().fromMap(metadataFields));
        return handlePypiFormRequest(builder.build());
    }

    @GET
    @Path("/packages/{path: .+}")
    public Response downloadPackage(@PathParam("path") String path) {
        return handler.downloadPackage(repo, path, context);
    }

    /**
     * Catch-all template. JAX-RS prefers templates with more literal characters, such as "/simple"
     * and "/packages/...", so this matches only paths those do not.
     */
    @GET
    @Path("/{path: .+}")
    public Response downloadPackageForReplication(@PathParam("path") String path) {
        return handler.downloadPackage(repo, path, context);
    }

    @POST
    @Consumes(MediaType.TEXT_XML)
    @Produces(MediaType.TEXT_XML)
    public Response handleSearch(InputStream request) {
        return handler.search(repo, request, context);
    }

    /**
     * Same search as handleSearch, reached by posting XML to "/simple".
     */
    @POST
    @Path("/simple")
    @Consumes(MediaType.TEXT_XML)
    @Produces(MediaType.TEXT_XML)
    public Response handleSearchThroughSimple(InputStream request) {
        return handler.search(repo, request, context);
    }

    private void addFormField(FormDataBodyPart field, PypiFormRequest.PypiFormRequestBuilder builder) {
        // Names in the known set that match no case here are dropped without effect. "content" is
        // the only case that reads a stream, and it takes the file name from the part's content
        // disposition.
        switch (field.getName()) {
            case ":action":
                builder.action(field.getValue());
                break;
            case "md5_digest":
                builder.md5Digest(field.getValue());
                break;
            case "filetype":
                builder.fileType(field.getValue());
                break;
            case "protocol_version":
                builder.protocolVersion(field.getValue());
                break;
            case "comment":
                builder.comment(field.getValue());
                break;
            case "content":
                builder.content(field.getValueAs(InputStream.class));
                builder.filename(field.getContentDisposition().getFileName());
                break;
        }
    }

    private Response handlePypiFormRequest(PypiFormRequest pypiFormRequest) {
        log.debug("Handling post request: {}", pypiFormRequest.toString());

        switch (pypiFormRequest.getAction()) {
            case Upload:
                log.debug("Handling file_upload action");
                return handler.upload(repo, pypiFormRequest, context);
            case Submit:
            case SubmitForm:
                log.debug("Handling a submit with no file content");
                return handler.register(repo, pypiFormRequest, context);
            // Any other action gets a 400 whose body names the action.
            default:
                return Response.status(Response.Status.BAD_REQUEST).entity("unknown action '" + pypiFormRequest.getAction() + "'").build();
        }
    }

}

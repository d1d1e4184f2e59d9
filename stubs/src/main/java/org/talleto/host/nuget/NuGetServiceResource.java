package org.talleto.host.nuget;

import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.URI;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.jalrenor.repomd.nuget.rest.NuGetSubResource;
import org.jalrenor.repomd.nuget.rest.handler.NuGetRepoHandler;
import org.odata4j.edm.EdmCollectionType;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.edm.EdmEntityContainer;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmFunctionImport;
import org.odata4j.edm.EdmFunctionParameter;
import org.odata4j.edm.EdmProperty;
import org.odata4j.edm.EdmSchema;
import org.odata4j.edm.EdmSimpleType;
import org.odata4j.format.xml.AtomServiceDocumentFormatWriter;
import org.odata4j.format.xml.EdmxFormatWriter;

/**
 * Server stand-in: the OData service's part of the NuGet mount, beside the sub-resource's routes:
 * the service document at the mount's root and $metadata, the producer's EDMX with the function
 * imports the handler serves (Search, FindPackagesById, GetUpdates).
 */
public class NuGetServiceResource extends NuGetSubResource {

    private final NuGetHostContext context;

    public NuGetServiceResource(NuGetRepoHandler handler, NuGetHostContext context) {
        super(handler);
        this.context = context;
    }

    @GET
    public Response serviceDocument() {
        String base = context.getBaseUrl() + "/";
        UriInfo uriInfo = (UriInfo) Proxy.newProxyInstance(UriInfo.class.getClassLoader(), new Class<?>[]{UriInfo.class},
                (proxy, method, args) -> URI.create(base));
        StringWriter writer = new StringWriter();
        new AtomServiceDocumentFormatWriter().write(uriInfo, writer, metadata());
        return Response.ok(writer.toString(), "application/xml;charset=utf-8").header("DataServiceVersion", "1.0").build();
    }

    @GET
    @Path("$metadata")
    public Response serviceMetadata() {
        StringWriter writer = new StringWriter();
        EdmxFormatWriter.write(metadata(), writer);
        return Response.ok(writer.toString(), "application/xml;charset=utf-8").header("DataServiceVersion", "2.0").build();
    }

    private EdmDataServices metadata() {
        EdmDataServices.Builder services = EdmDataServices.newBuilder(context.getODataProducer(entry -> false).getMetadata());
        EdmSchema.Builder schema = services.getSchemas().get(0);
        EdmEntityContainer.Builder container = schema.getEntityContainers().get(0);
        EdmEntitySet.Builder packages = container.getEntitySets().get(0);
        EdmCollectionType.Builder feed = EdmCollectionType.newBuilder().setKind(EdmProperty.CollectionKind.Collection)
                .setCollectionType(schema.getEntityTypes().get(0));
        container.addFunctionImports(
                function("Search", packages, feed, "searchTerm", "targetFramework", "includePrerelease"),
                function("FindPackagesById", packages, feed, "id"),
                function("GetUpdates", packages, feed, "packageIds", "versions", "includePrerelease",
                        "includeAllVersions", "targetFrameworks", "versionConstraints"));
        return services.build();
    }

    private static EdmFunctionImport.Builder function(String name, EdmEntitySet.Builder packages,
            EdmCollectionType.Builder feed, String... parameters) {
        EdmFunctionImport.Builder function = new EdmFunctionImport.Builder().setName(name).setEntitySet(packages)
                .setReturnType(feed).setHttpMethod("GET");
        for (String parameter : parameters) {
            function.addParameters(new EdmFunctionParameter.Builder().setName(parameter).setType(
                    parameter.startsWith("include") ? EdmSimpleType.BOOLEAN : EdmSimpleType.STRING)
                    .setMode(EdmFunctionParameter.Mode.In));
        }
        return function;
    }
}

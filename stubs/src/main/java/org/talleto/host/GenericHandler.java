package org.talleto.host;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.util.Callback;
import org.jalrenor.repomd.DownloadContext;
import org.jalrenor.repomd.UploadContext;
import org.jalrenor.repomd.util.URIUtils;

/**
 * Server stand-in for generic deploy: PUT, GET, HEAD and DELETE of /&lt;repoKey&gt;/&lt;path&gt;, with
 * matrix parameters (;key=value) of a PUT stored as attributes.
 */
public class GenericHandler extends Handler.Abstract {

    private final Host host;

    public GenericHandler(Host host) {
        this.host = host;
    }

    @Override
    public boolean handle(Request request, org.eclipse.jetty.server.Response response, Callback callback)
            throws Exception {
        String rawPath = request.getHttpURI().getPath();
        String path = request.getHttpURI().getDecodedPath();
        String repoKey = Host.repoKeyOf(path, false);
        if (repoKey == null) {
            return send(response, callback, Response.status(404).entity("No repository named").build());
        }
        HostCall call;
        try {
            call = host.admit(repoKey, null, request.getHeaders().get("Authorization"),
                    request.getHttpURI().getScheme() + "://" + request.getHttpURI().getAuthority());
        } catch (Host.Refused refused) {
            Response.ResponseBuilder answer = Response.status(refused.status).entity(refused.getMessage());
            if (refused.challenge) {
                answer.header("WWW-Authenticate", "Basic realm=\"repository\"");
            }
            return send(response, callback, answer.build());
        }
        try {
            String filePath = Storage.normalize(path).substring(repoKey.length());
            String method = request.getMethod();
            boolean write = "PUT".equals(method) || "DELETE".equals(method);
            if (write && call.user().isAnonymous()) {
                return send(response, callback, Response.status(401).entity("Sign in to deploy or delete")
                        .header("WWW-Authenticate", "Basic realm=\"repository\"").build());
            }
            RepoView<?> repo = call.repo(repoKey);
            Map<String, String> headers = new java.util.LinkedHashMap<>();
            for (HttpField field : request.getHeaders()) {
                headers.putIfAbsent(field.getName(), field.getValue());
            }
            switch (method) {
                case "PUT":
                    UploadContext upload = new UploadContext(filePath).content(Content.Source.asInputStream(request))
                            .addRequestHeaders(headers).setAttributes(URIUtils.getMatrixParamProperties(rawPath));
                    return send(response, callback, repo.upload(upload));
                case "GET":
                case "HEAD":
                    DownloadContext download = new DownloadContext(repoKey, filePath, method, null);
                    headers.forEach(download::header);
                    return send(response, callback, repo.download(download));
                case "DELETE":
                    if (!repo.exists(filePath)) {
                        return send(response, callback, Response.status(404).entity("Not found").build());
                    }
                    return send(response, callback, repo.delete(filePath) ? Response.noContent().build()
                            : Response.status(403).entity("Not allowed to delete").build());
                default:
                    return send(response, callback, Response.status(405).build());
            }
        } finally {
            call.close();
        }
    }

    /** Writes a JAX-RS 1 response (status, headers and a String, bytes or stream entity). */
    static boolean send(org.eclipse.jetty.server.Response response, Callback callback, Response answer)
            throws Exception {
        response.setStatus(answer.getStatus());
        for (Map.Entry<String, List<Object>> header : answer.getMetadata().entrySet()) {
            for (Object value : header.getValue()) {
                response.getHeaders().add(header.getKey(), headerText(value));
            }
        }
        Object entity = answer.getEntity();
        if (entity instanceof String && !answer.getMetadata().containsKey("Content-Type")) {
            response.getHeaders().put("Content-Type", "text/plain; charset=UTF-8");
        }
        try (OutputStream out = Content.Sink.asOutputStream(response)) {
            if (entity instanceof String) {
                out.write(((String) entity).getBytes(StandardCharsets.UTF_8));
            } else if (entity instanceof byte[]) {
                out.write((byte[]) entity);
            } else if (entity instanceof InputStream) {
                try (InputStream in = (InputStream) entity) {
                    in.transferTo(out);
                }
            } else if (entity instanceof StreamingOutput) {
                ((StreamingOutput) entity).write(out);
            }
        }
        callback.succeeded();
        return true;
    }

    private static String headerText(Object value) {
        if (value instanceof java.util.Date) {
            return org.eclipse.jetty.http.DateGenerator.formatDate(((java.util.Date) value).getTime());
        }
        return String.valueOf(value);
    }
}

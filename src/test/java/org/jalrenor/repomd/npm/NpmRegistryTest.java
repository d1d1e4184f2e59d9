/*
 * Starts one host server with six npm repositories and one admin user, and sends it the requests
 * of the npm client over loopback. Publishes go through publish, which builds a JSON body carrying
 * a base64 tarball made by tgz and expects 201. Tests then read documents, dist-tags, listings and
 * stored attributes back, both through HTTP and through the Storage of the running server. The
 * last test skips HTTP and feeds delete events to the indexer directly on the deploy repository.
 */
package org.jalrenor.repomd.npm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import com.google.common.collect.Lists;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import com.google.common.collect.Lists;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import com.google.common.collect.Lists;

import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.jalrenor.repomd.Repo;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.host.HostServer;
import org.talleto.host.HostSettings;
import org.talleto.host.RepoView;
import org.talleto.host.Storage;
import org.talleto.host.npm.NpmHostContext;

/**
 * The npm registry requests of the npm client, sent to the server stand-in without the licence
 * gate; each test uses its own repository.
 */
class NpmRegistryTest {

    static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Must match the only user given to HostSettings in start.
     */
    static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:password".getBytes());
    /**
     * A Jackson 1 mapper; its JsonNode path() returns a missing node instead of null, so
     * isMissingNode checks absence.
     */
    static final ObjectMapper JSON = new ObjectMapper();

    @TempDir
    static Path dataDir;
    static HostServer server;

    @BeforeAll
    static void start() throws Exception {
        Map<String, String> repos = Map.of("pub", "npm", "tags", "npm", "depr", "npm", "unpub", "npm",
                "list", "npm", "deploy", "npm");
        server = HostServer.start(HostSettings.of(dataDir, repos, Map.of("admin", "password")), type -> null);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    static Storage storage() {
        return server.host().storage();
    }

    /**
     * A gzip tar holding only package/package.json, with name, version and an MIT license; the
     * publish test reads npm.license and npm.version back as attributes of the stored tarball.
     */
    static byte[] tgz(String name, String version) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] json = ("{\"name\":\"" + name + "\",\"version\":\"" + version + "\",\"license\":\"MIT\"}")
                .getBytes(StandardCharsets.UTF_8);
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes))) {
            TarArchiveEntry entry = new TarArchiveEntry("package/package.json");
            entry.setSize(json.length);
            tar.putArchiveEntry(entry);
            tar.write(json);
            tar.closeArchiveEntry();
        }
        return bytes.toByteArray();
    }

    /** The body of npm publish [--tag tag]. */
    static String publishBody(String name, String version, String tag) throws Exception {
        // The attachment key is name-version.tgz, so a scoped name keeps its slash, as in
        // @jal/scoped-0.1.0.tgz.
        String file = name + "-" + version + ".tgz";
        // The dist-tags map ties the one tag to this version; the version's dist is empty, and the
        // attachment length is the literal 1.
        return "{\"_id\":\"" + name + "\",\"name\":\"" + name + "\",\"dist-tags\":{\"" + tag + "\":\"" + version + "\"},"
                + "\"versions\":{\"" + version + "\":{\"name\":\"" + name + "\",\"version\":\"" + version + "\",\"dist\":{}}},"
                + "\"_attachments\":{\"" + file + "\":{\"content_type\":\"application/octet-stream\",\"data\":\""
                + Base64.getEncoder().encodeToString(tgz(name, version)) + "\",\"length\":1}}}";
    }

    static HttpResponse<String> call(String method, String url, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.port() + url))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // headers(...) rejects an empty array, so it is only called when headers are given.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> admin(String method, String url, String body) throws Exception {
        return call(method, url, body, "Authorization", ADMIN, "Content-Type", "application/json");
    }

    static JsonNode json(HttpResponse<String> response) throws Exception {
        return JSON.readTree(response.body());
    }

    static void publish(String repo, String name, String version, String tag) throws Exception {
        // The scope slash is sent encoded as %2f, so @jal/scoped is published at
        // /api/npm/<repo>/@jal%2fscoped.
        String path = "/api/npm/" + repo + "/" + name.replace("/", "%2f");
        assertEquals(201, admin("PUT", path, publishBody(name, version, tag)).statusCode());
    }

    @Test
    void publishThenReadDocuments() throws Exception {
        publish("pub", "hello-jal", "1.0.0", "latest");
        publish("pub", "hello-jal", "1.1.0", "latest");
        publish("pub", "@jal/scoped", "0.1.0-beta.1", "beta");
        String r = "/api/npm/pub/";
        // Publishing a version that already exists gets 403, an anonymous publish 401, and a body
        // that isn't JSON 400.
        assertEquals(403, admin("PUT", r + "hello-jal", publishBody("hello-jal", "1.0.0", "latest")).statusCode());
        assertEquals(401, call("PUT", r + "hello-jal", publishBody("hello-jal", "2.0.0", "latest"),
                "Content-Type", "application/json").statusCode());
        assertEquals(400, admin("PUT", r + "hello-jal", "{bad").statusCode());

        assertEquals("MIT", storage().attribute("pub", "hello-jal/-/hello-jal-1.0.0.tgz", "npm.license"));
        assertEquals("1.0.0", storage().attribute("pub", "hello-jal/-/hello-jal-1.0.0.tgz", "npm.version"));
        assertTrue(storage().exists("pub", ".npm/all.json"));

        HttpResponse<String> doc = call("GET", r + "hello-jal", null);
        assertEquals(200, doc.statusCode());
        JsonNode body = json(doc);
        assertEquals("1.1.0", body.path("dist-tags").path("latest").asText());
        // The tarball URL handed out is absolute, built from the server's host and port.
        assertEquals("http://127.0.0.1:" + server.port() + "/api/npm/pub/hello-jal/-/hello-jal-1.0.0.tgz",
                body.path("versions").path("1.0.0").path("dist").path("tarball").asText());
        String etag = doc.headers().firstValue("ETag").orElseThrow();
        // Sending the ETag back as If-None-Match gets 304.
        assertEquals(304, call("GET", r + "hello-jal", null, "If-None-Match", etag).statusCode());

        JsonNode scoped = json(call("GET", r + "@jal%2fscoped", null));
        assertEquals("0.1.0-beta.1", scoped.path("dist-tags").path("beta").asText());
        assertEquals("1.0.0", json(call("GET", r + "hello-jal/1.0.0", null)).path("version").asText());
        // A version segment accepts either an exact version or a dist-tag name.
        assertEquals("1.1.0", json(call("GET", r + "hello-jal/latest", null)).path("version").asText());
        assertEquals(404, call("GET", r + "hello-jal/9.9.9", null).statusCode());
        assertEquals(404, call("GET", r + "nothing-here", null).statusCode());

        HttpResponse<byte[]> tarball = CLIENT.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:"
                + server.port() + r + "hello-jal/-/hello-jal-1.1.0.tgz")).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, tarball.statusCode());
        // The shasum in the document must be the SHA-1 hex of the bytes actually served.
        assertEquals(body.path("versions").path("1.1.0").path("dist").path("shasum").asText(),
                org.apache.commons.codec.digest.DigestUtils.sha1Hex(tarball.body()));
        assertEquals(200, call("GET", r + ".npm/all.json", null).statusCode());
        assertEquals(404, call("GET", r + "hello-jal/-/hello-jal-3.0.0.tgz", null).statusCode());
    }

    @Test
    void distTagsListAddRemove() throws Exception {
        publish("tags", "hello-jal", "1.0.0", "latest");
        publish("tags", "hello-jal", "1.1.0", "latest");
        String tags = "/api/npm/tags/-/package/hello-jal/dist-tags";
        assertEquals("{\"latest\":\"1.1.0\"}", call("GET", tags, null).body());
        // The tag's value is sent as a JSON string body; adding one answers 201 and removing one
        // answers 200.
        assertEquals(201, admin("PUT", tags + "/stable", "\"1.0.0\"").statusCode());
        assertEquals("1.0.0", json(call("GET", tags, null)).path("stable").asText());
        assertEquals(401, call("PUT", tags + "/other", "\"1.0.0\"", "Content-Type", "application/json").statusCode());
        assertEquals(200, admin("DELETE", tags + "/stable", null).statusCode());
        assertEquals("{\"latest\":\"1.1.0\"}", call("GET", tags, null).body());
        // Tagging an unknown package gets 404.
        assertEquals(404, admin("PUT", "/api/npm/tags/-/package/none/dist-tags/x", "\"1.0.0\"").statusCode());
    }

    @Test
    void deprecateAndUndeprecate() throws Exception {
        publish("depr", "hello-jal", "1.0.0", "latest");
        publish("depr", "hello-jal", "1.1.0", "latest");
        String r = "/api/npm/depr/";
        // The %s is the deprecation message for 1.0.0; the body has no dist-tags or attachments,
        // and 1.1.0 is sent without the field.
        String body = "{\"_id\":\"hello-jal\",\"name\":\"hello-jal\",\"versions\":{\"1.0.0\":{\"name\":\"hello-jal\","
                + "\"version\":\"1.0.0\",\"deprecated\":\"%s\"},\"1.1.0\":{\"name\":\"hello-jal\",\"version\":\"1.1.0\"}}}";
        assertEquals(201, admin("PUT", r + "hello-jal", String.format(body, "use 1.1")).statusCode());
        assertEquals("use 1.1", json(call("GET", r + "hello-jal/1.0.0", null)).path("deprecated").asText());
        assertTrue(json(call("GET", r + "hello-jal/1.1.0", null)).path("deprecated").isMissingNode());
        // a tag write stores the document as served, deprecated included
        assertEquals(201, admin("PUT", r + "-/package/hello-jal/dist-tags/stable", "\"1.0.0\"").statusCode());
        // An empty message removes the deprecation, both from the stored attribute and from the
        // served version.
        assertEquals(201, admin("PUT", r + "hello-jal", String.format(body, "")).statusCode());
        assertNull(storage().attribute("depr", "hello-jal/-/hello-jal-1.0.0.tgz", "npm.deprecated"));
        JsonNode doc = json(call("GET", r + "hello-jal", null));
        assertTrue(doc.path("versions").path("1.0.0").path("deprecated").isMissingNode());
    }

    @Test
    void unpublishVersionThenPackage() throws Exception {
        publish("unpub", "hello-jal", "1.0.0", "latest");
        publish("unpub", "hello-jal", "1.1.0", "latest");
        publish("unpub", "@jal/scoped", "0.1.0", "latest");
        publish("unpub", "@jal/scoped", "0.2.0", "latest");
        String r = "/api/npm/unpub/";
        // Follows the client's two steps for unpublishing one version: a document PUT at -rev,
        // then the tarball DELETE.
        assertEquals(200, admin("PUT", r + "hello-jal/-rev/1", "{}").statusCode());
        assertEquals(200, admin("DELETE", r + "hello-jal/-/hello-jal-1.1.0.tgz/-rev/1", null).statusCode());
        JsonNode doc = json(call("GET", r + "hello-jal", null));
        // With 1.1.0 gone, latest falls back to 1.0.0 and that version's stored json file is
        // removed.
        assertEquals("1.0.0", doc.path("dist-tags").path("latest").asText());
        assertTrue(doc.path("versions").path("1.1.0").isMissingNode());
        assertFalse(storage().exists("unpub", ".npm/hello-jal/hello-jal-1.1.0.json"));

        // A DELETE on the package at -rev removes the whole package, both from its document and
        // from the -/all listing.
        assertEquals(200, admin("DELETE", r + "hello-jal/-rev/2", null).statusCode());
        assertEquals(404, call("GET", r + "hello-jal", null).statusCode());
        assertTrue(json(call("GET", r + "-/all", null)).path("hello-jal").isMissingNode());
        // npm deletes a scoped version's tarball at the URL the document hands out
        String tarball = json(call("GET", r + "@jal%2fscoped", null)).path("versions").path("0.1.0").path("dist")
                .path("tarball").asText();
        assertTrue(tarball.endsWith(r + "@jal/scoped/-/@jal/scoped-0.1.0.tgz"), tarball);
        assertEquals(200, admin("DELETE", URI.create(tarball).getPath() + "/-rev/2", null).statusCode());
        // getFieldNames returns an iterator in Jackson 1, so Lists.newArrayList collects it into a
        // list.
        assertEquals(List.of("0.2.0"), Lists.newArrayList(json(call("GET", r + "@jal%2fscoped", null))
                .path("versions").getFieldNames()));
        assertEquals(404, call("GET", URI.create(tarball).getPath(), null).statusCode());
        assertEquals(200, admin("DELETE", r + "@jal%2fscoped/-rev/1", null).statusCode());
        // With both packages gone, the package file and .npm/all.json are removed as well.
        assertFalse(storage().exists("unpub", ".npm/@jal/scoped/package.json"));
        assertFalse(storage().exists("unpub", ".npm/all.json"));
    }

    @Test
    void legacyListing() throws Exception {
        // Before anything is published the listing is 404.
        assertEquals(404, call("GET", "/api/npm/list/-/all", null).statusCode());
        publish("list", "hello-jal", "1.0.0", "latest");
        publish("list", "hello-jal", "1.1.0", "latest");
        publish("list", "other", "2.0.0", "latest");
        JsonNode all = json(call("GET", "/api/npm/list/-/all", null));
        assertTrue(all.path("_updated").isNumber());
        // The listing maps only the version that holds a dist-tag to that tag name, so 1.0.0 is
        // not listed.
        assertEquals("latest", all.path("hello-jal").path("versions").path("1.1.0").asText());
        assertEquals(1, all.path("hello-jal").path("versions").size());
        // startkey is compared in milliseconds: 1 takes in every package, and one hour ahead
        // (3,600,000 ms) returns {}.
        JsonNode since = json(call("GET", "/api/npm/list/-/all/since?startkey=1", null));
        assertEquals("latest", since.path("other").path("versions").path("2.0.0").asText());
        long future = System.currentTimeMillis() + 3_600_000;
        assertEquals("{}", call("GET", "/api/npm/list/-/all/since?startkey=" + future, null).body());
    }

    @Test
    void genericDeployAndDeleteAreIndexed() throws Exception {
        // Uploads a tarball through the plain deploy path rather than the npm API, yet the npm
        // document and all.json still appear.
        HttpResponse<String> put = CLIENT.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.port()
                + "/deploy/other/-/other-2.0.0.tgz")).header("Authorization", ADMIN)
                .PUT(HttpRequest.BodyPublishers.ofByteArray(tgz("other", "2.0.0"))).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(201, put.statusCode());
        assertEquals("2.0.0", json(call("GET", "/api/npm/deploy/other", null)).path("dist-tags").path("latest").asText());
        assertTrue(storage().exists("deploy", ".npm/all.json"));
        // A plain DELETE answers 204 and takes the package's document and version file with it.
        assertEquals(204, admin("DELETE", "/deploy/other/-/other-2.0.0.tgz", null).statusCode());
        assertEquals(404, call("GET", "/api/npm/deploy/other", null).statusCode());
        assertFalse(storage().exists("deploy", ".npm/other/other-2.0.0.json"));
    }

    /** A Delete event with a blank name is skipped; the next one still drops its version file. */
    @Test
    void deleteEventsAfterABlankOne() throws Exception {
        publish("deploy", "hello-jal", "1.0.0", "latest");
        // The third argument is null as given; the package name is set next, before the repository
        // view is built from the context.
        NpmHostContext context = new NpmHostContext(storage(), "deploy", null);
        context.setPackageName("hello-jal");
        RepoView<NpmHostContext> repo = storage().repo(context);
        // The tarball is removed from storage first, so both events describe artifacts that are
        // already gone.
        storage().delete("deploy", "hello-jal/-/hello-jal-1.0.0.tgz");
        // The first event has an empty name and version for a.tgz; the second names the real
        // package and version.
        NpmIndexEvent[] events = {
                new NpmIndexEvent.Delete(storage().artifactOf("deploy", "a.tgz"), "", ""),
                new NpmIndexEvent.Delete(storage().artifactOf("deploy", "hello-jal/-/hello-jal-1.0.0.tgz"), "hello-jal", "1.0.0")};
        // The indexer is given a Repo, so the view is cast to one.
        new NpmPackageMetadataIndexer().index((Repo) repo, events);
        assertFalse(storage().exists("deploy", ".npm/hello-jal/hello-jal-1.0.0.json"));
    }
}

/*
 * Sends the Forge v3 requests of the puppet module tool to a host server. The server has four
 * puppet repositories, one for each test, so no test sees another's modules or indexes. Modules
 * are gzip tarballs built and cached by module. deployAll stores three versions by generic PUT
 * with credentials. Tests then read stored attributes and the releases.json index straight from
 * the data directory, and query /api/puppet/{repo}/v3 without credentials.
 */
package org.jalrenor.repomd.puppet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.host.HostServer;
import org.talleto.host.HostSettings;

/**
 * The Forge v3 requests of the puppet module tool, sent to the started server (puppet passes the
 * licence gate); modules come by generic deploy. Each test uses its own repository.
 */
class PuppetForgeTest {

    static final HttpClient CLIENT = HttpClient.newHttpClient();
    static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:password".getBytes());
    static final ObjectMapper JSON = new ObjectMapper();
    /**
     * The highest version, 1.2.0, is deployed second, so the latest version and the release order
     * must come from version comparison, not from deploy order.
     */
    static final List<String> VERSIONS = List.of("1.0.0", "1.2.0", "0.9.0");

    @TempDir
    static Path dataDir;
    static HostServer server;

    @BeforeAll
    static void start() throws Exception {
        Map<String, String> repos = Map.of("idx", "puppet", "rel", "puppet", "mods", "puppet", "files", "puppet");
        server = HostServer.start(HostSettings.of(dataDir, repos, Map.of("admin", "password")), type -> null);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * The cache key joins the version and the flag, such as "1.2.0true".
     */
    static final Map<String, byte[]> MODULES = new ConcurrentHashMap<>();

    /** The module tarball (made once, since tar entries carry the time). */
    static byte[] module(String version, boolean withMetadata) throws Exception {
        if (MODULES.containsKey(version + withMetadata)) {
            return MODULES.get(version + withMetadata);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Every version shares the same metadata except its version. The dependency range with
        // spaces is compared verbatim by later tests.
        byte[] json = ("{\"name\":\"author-mod\",\"version\":\"" + version + "\",\"author\":\"author\",\"summary\":\"s\","
                + "\"license\":\"Apache-2.0\",\"source\":\"s\",\"project_page\":\"https://example.org\",\"issues_url\":"
                + "\"https://example.org/i\",\"dependencies\":[{\"name\":\"puppetlabs/stdlib\",\"version_requirement\":"
                + "\">= 4.13.1 < 10.0.0\"}]}").getBytes(StandardCharsets.UTF_8);
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes))) {
            // Without metadata the JSON goes into a README, so the archive holds no metadata.json.
            TarArchiveEntry entry = new TarArchiveEntry("author-mod-" + version + (withMetadata ? "/metadata.json" : "/README"));
            // The size must be set before putArchiveEntry, because the tar header carries the
            // entry length.
            entry.setSize(json.length);
            tar.putArchiveEntry(entry);
            tar.write(json);
            tar.closeArchiveEntry();
        }
        MODULES.put(version + withMetadata, bytes.toByteArray());
        // The stored bytes are returned, so a second call for the same key gives identical bytes;
        // the MD5 and download comparisons depend on this.
        return bytes.toByteArray();
    }

    static String file(String version) {
        return "author-mod-" + version + ".tar.gz";
    }

    static int send(String method, String repo, String path, byte[] body) throws Exception {
        // Only the status code is kept, and the body is discarded.
        return CLIENT.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.port() + "/" + repo + "/" + path))
                .header("Authorization", ADMIN).method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.discarding())
                .statusCode();
    }

    static void deployAll(String repo) throws Exception {
        for (String version : VERSIONS) {
            assertEquals(201, send("PUT", repo, "author/mod/" + file(version), module(version, true)));
        }
    }

    static HttpResponse<byte[]> get(String repo, String path) throws Exception {
        // Forge requests are anonymous; path starts with /v3 and is appended as given.
        return CLIENT.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.port() + "/api/puppet/" + repo
                + path)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    static JsonNode json(HttpResponse<byte[]> response) throws Exception {
        return JSON.readTree(response.body());
    }

    @Test
    void deployAndDeleteIndex() throws Exception {
        deployAll("idx");
        // A 2.0.0 tarball without metadata.json is still stored, but it must not enter the index:
        // the asserts below expect 3 releases with 1.2.0 as latest.
        assertEquals(201, send("PUT", "idx", "author/mod/author-mod-2.0.0.tar.gz", module("2.0.0", false)));
        String path = "author/mod/" + file("1.2.0");
        assertEquals("author-mod", server.host().storage().attribute("idx", path, "puppet.name"));
        // Dependencies are stored as name:requirement.
        assertEquals(List.of("puppetlabs/stdlib:>= 4.13.1 < 10.0.0"),
                server.host().storage().attributes("idx", path).get("puppet.dependencies"));
        Path index = dataDir.resolve("idx/.puppet/author-mod/releases.json");
        JsonNode releases = JSON.readTree(index.toFile());
        assertEquals("1.2.0", releases.get("latestVersion").asText());
        // Releases are sorted by version from high to low: 1.2.0, 1.0.0, 0.9.0, so index 1 is
        // 1.0.0.
        assertEquals("1.0.0", releases.get("releases").get(1).get("version").asText());
        assertEquals(3, releases.get("releases").size());

        assertEquals(204, send("DELETE", "idx", "author/mod/" + file("1.2.0"), null));
        // After 1.2.0 is removed, the index is rewritten and 1.0.0 becomes the latest.
        assertEquals("1.0.0", JSON.readTree(index.toFile()).get("latestVersion").asText());
        // Deleting the author folder removes every release, and with them the index file.
        assertEquals(204, send("DELETE", "idx", "author", null));
        assertFalse(Files.exists(index));
    }

    @Test
    void releasesPaged() throws Exception {
        deployAll("rel");
        // With 3 releases and limit=2, the first page holds 2 results and next points at offset 2.
        JsonNode first = json(get("rel", "/v3/releases?module=author-mod&limit=2"));
        assertEquals(3, first.get("pagination").get("total").asInt());
        JsonNode release = first.get("results").get(0);
        // file_uri is relative to the API root and names the tarball file only.
        assertEquals("/v3/files/author-mod-1.2.0.tar.gz", release.get("file_uri").asText());
        // The MD5 is that of the deployed bytes, which the cache in module makes reproducible.
        assertEquals(DigestUtils.md5Hex(module("1.2.0", true)), release.get("file_md5").asText());
        assertEquals("puppetlabs/stdlib", release.get("metadata").get("dependencies").get(0).get("name").asText());
        assertEquals(">= 4.13.1 < 10.0.0",
                release.get("metadata").get("dependencies").get(0).get("version_requirement").asText());

        String next = first.get("pagination").get("next").asText();
        assertEquals("/v3/releases?module=author-mod&limit=2&offset=2", next);
        JsonNode second = json(get("rel", next));
        assertEquals(1, second.get("results").size());
        assertEquals("0.9.0", second.get("results").get(0).get("version").asText());
        // The last page carries a JSON null for next.
        assertTrue(second.get("pagination").get("next").isNull());

        HttpResponse<byte[]> noModule = get("rel", "/v3/releases");
        assertEquals(400, noModule.statusCode());
        assertEquals("'module' query parameter is required", json(noModule).get("message").asText());
    }

    @Test
    void moduleSearchAndStaleIndex() throws Exception {
        deployAll("mods");
        // The query author/mod finds the module; later the author-mod spelling finds it too.
        JsonNode module = json(get("mods", "/v3/modules?query=author/mod")).get("results");
        assertEquals(1, module.size());
        assertEquals("1.2.0", module.get(0).get("current_release").get("version").asText());
        assertEquals(3, module.get(0).get("releases").size());
        assertEquals("https://example.org", module.get(0).get("homepage_url").asText());
        assertEquals("author", module.get(0).get("owner").get("username").asText());
        HttpResponse<byte[]> unknown = get("mods", "/v3/modules?query=nobody-else");
        // An unknown module gives 200 with empty results, not 404.
        assertEquals(200, unknown.statusCode());
        assertEquals(0, json(unknown).get("results").size());

        // an index older than the reindex period (30 s) is served, and rebuilt in the background
        Path index = dataDir.resolve("mods/.puppet/author-mod/releases.json");
        // The index is back-dated 60 s, twice the 30 s reindex period, so it counts as stale.
        FileTime old = FileTime.fromMillis(System.currentTimeMillis() - 60_000);
        Files.setLastModifiedTime(index, old);
        // The stale index still answers at once.
        assertEquals(1, json(get("mods", "/v3/modules?query=author-mod")).get("results").size());
        // The loop polls for up to 100 × 50 ms = 5 s until the background rebuild rewrites the
        // file and changes its time.
        for (int i = 0; i < 100 && Files.getLastModifiedTime(index).equals(old); i++) {
            Thread.sleep(50);
        }
        assertFalse(Files.getLastModifiedTime(index).equals(old));
    }

    @Test
    void fileDownload() throws Exception {
        deployAll("files");
        HttpResponse<byte[]> file = get("files", "/v3/files/" + file("0.9.0"));
        assertEquals(200, file.statusCode());
        assertArrayEquals(module("0.9.0", true), file.body());
        HttpResponse<byte[]> missing = get("files", "/v3/files/x.tar.gz");
        // A missing file answers 404 with a JSON message naming it.
        assertEquals(404, missing.statusCode());
        assertEquals("'x.tar.gz' does not exist", json(missing).get("message").asText());
    }
}

/*
 * Starts one host server for the whole class, with six docker repositories and one admin user, and
 * drives the v1 registry HTTP API over loopback the way a 1.6.2 client does. The call helper
 * always sends the client User-Agent, and admin adds Basic credentials and a JSON content type on
 * top of it. imageJson, sum and list build the bodies and checksums that push replays in upload
 * order, asserting each step. Repository state lives on the shared server and its temp directory,
 * so tests keep to separate keys; only promotion reads across two of them.
 */
package org.jalrenor.repomd.docker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.docker.exception.DockerAuthorizationException;
import org.jalrenor.repomd.docker.exception.DockerNotFoundException;
import org.jalrenor.repomd.docker.model.DockerPromotion;
import org.jalrenor.repomd.docker.util.DockerPromotionHelper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.host.HostServer;
import org.talleto.host.HostSettings;
import org.talleto.host.HostUser;
import org.talleto.host.Storage;

/**
 * The docker registry v1 requests of a 1.x client, sent to the server stand-in without the licence
 * gate; each test uses its own repository key.
 */
class DockerRegistryTest {

    /**
     * Sent on every request; the pull test expects its docker_version 1.6.2 and kernel 3.16.0
     * parts back in a tag's json.
     */
    static final String AGENT = "docker/1.6.2 go/go1.4.2 git-commit/7c8fca2 kernel/3.16.0 os/linux arch/amd64";
    static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Must match the single user and password given to HostSettings in start, or every admin call
     * gets 401.
     */
    static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:password".getBytes());

    @TempDir
    static Path dataDir;
    static HostSettings settings;
    static HostServer server;

    @BeforeAll
    static void start() throws Exception {
        // Each key is the segment after /api/docker/ and the first segment of the plain paths used
        // by generic; all six are of type docker.
        Map<String, String> repos = Map.of("push", "docker", "pull", "docker", "search", "docker",
                "del", "docker", "src", "docker", "dst", "docker");
        settings = HostSettings.of(dataDir, repos, Map.of("admin", "password"));
        // The second argument is a lambda that returns null for any type it is given.
        server = HostServer.start(settings, type -> null);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * Builds a 64-character id from one repeated character, so id('e') is sixty-four e's; push
     * derives its layer from the first three, giving "EEE".
     */
    static String id(char c) {
        return String.valueOf(c).repeat(64);
    }

    /**
     * A null body sends no body; headers come as alternating name and value, and the guard skips
     * headers(...) because it rejects an empty array.
     */
    static HttpResponse<String> call(String method, String url, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.port() + url))
                .header("User-Agent", AGENT)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The caller's headers are added after the defaults, so a Content-Type given by the caller is
     * sent as an extra value next to application/json, not instead of it.
     */
    static HttpResponse<String> admin(String method, String url, String body, String... headers) throws Exception {
        List<String> all = new ArrayList<>(List.of("Authorization", ADMIN, "Content-Type", "application/json"));
        all.addAll(List.of(headers));
        return call(method, url, body, all.toArray(new String[0]));
    }

    /**
     * Leaves out parent when it is null; Size is fixed at 3, the length of every layer push
     * uploads. For example imageJson(e, d) gives {"id":"e…e","parent":"d…d","Size":3}.
     */
    static String imageJson(String id, String parent) {
        return "{\"id\":\"" + id + "\"" + (parent == null ? "" : ",\"parent\":\"" + parent + "\"") + ",\"Size\":3}";
    }

    /**
     * SHA-256 over the image json, a newline and the layer text in UTF-8, written as lower-case
     * hex with a sha256: prefix; push sends this as X-Docker-Checksum-Payload, and a wrong value
     * gets 400 in pingAndPush.
     */
    static String sum(String json, String layer) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((json + "\n" + layer).getBytes(StandardCharsets.UTF_8));
        return "sha256:" + HexFormat.of().formatHex(digest);
    }

    /**
     * Yields a compact index such as [{"id":"a…a"},{"id":"b…b"}]; tests strip whitespace from
     * server output before comparing with it.
     */
    static String list(String... ids) {
        List<String> items = new ArrayList<>();
        for (String id : ids) {
            items.add("{\"id\":\"" + id + "\"}");
        }
        return "[" + String.join(",", items) + "]";
    }

    /** Pushes images as a client does, each given as id then parent id (or null), oldest first. */
    static void push(String key, String repository, String tag, String... idParent) throws Exception {
        String u = "/api/docker/" + key + "/v1/";
        List<String> ids = new ArrayList<>();
        // Takes the ids at even positions; idParent must have an even length, or the second loop
        // reads past the end at i + 1.
        for (int i = 0; i < idParent.length; i += 2) {
            ids.add(idParent[i]);
        }
        // The repository index, listing every id, is declared before any image is uploaded.
        assertEquals(200, admin("PUT", u + "repositories/" + repository + "/", list(ids.toArray(new String[0]))).statusCode());
        for (int i = 0; i < idParent.length; i += 2) {
            // Each image goes in the order json, layer, checksum, and the checksum covers the json
            // and layer just sent.
            String image = idParent[i];
            String json = imageJson(image, idParent[i + 1]);
            // For example id('d') uploads the layer "DDD".
            String layer = image.substring(0, 3).toUpperCase();
            assertEquals("true", admin("PUT", u + "images/" + image + "/json", json).body());
            assertEquals("true", admin("PUT", u + "images/" + image + "/layer", layer, "Content-Type", "application/octet-stream").body());
            // The checksum PUT has no body; the value travels only in the header.
            assertEquals("true", admin("PUT", u + "images/" + image + "/checksum", null,
                    "X-Docker-Checksum-Payload", sum(json, layer)).body());
        }
        // The tag names the last id given, so the newest image; the body is a JSON string in
        // quotes.
        assertEquals("true", admin("PUT", u + "repositories/" + repository + "/tags/" + tag, '"' + ids.get(ids.size() - 1) + '"').body());
        // The closing PUT of the image list answers 204 rather than 200.
        assertEquals(204, admin("PUT", u + "repositories/" + repository + "/images", list(ids.toArray(new String[0]))).statusCode());
    }

    /**
     * Reads the repository's plain storage path outside /api/docker and returns just the status;
     * tests use it to see whether files such as layer.tar, json.json or ancestry.json exist.
     */
    static int generic(String key, String path) throws Exception {
        return call("GET", "/" + key + "/" + path, null).statusCode();
    }

    @Test
    void pingAndPush() throws Exception {
        String u = "/api/docker/push/v1/";
        HttpResponse<String> ping = call("GET", u + "_ping", null);
        assertEquals("true", ping.body());
        // The standalone header is the capitalised string "True", not the JSON body "true".
        assertEquals("True", ping.headers().firstValue("X-Docker-Registry-Standalone").orElse(null));

        String a = id('a'), b = id('b');
        HttpResponse<String> declared = admin("PUT", u + "repositories/library/busybox/", list(a, b));
        assertEquals(200, declared.statusCode());
        assertEquals("''", declared.body());
        // The token expected has a 15-character alphanumeric signature, names the repository and
        // grants write access.
        assertTrue(declared.headers().firstValue("X-Docker-Token").orElse("")
                .matches("Token signature=[A-Za-z0-9]{15},repository=\"library/busybox\",access=write"));
        assertEquals("127.0.0.1:" + server.port(), declared.headers().firstValue("X-Docker-Endpoints").orElse(null));

        // Pushes a with no parent, then b with parent a; the tag latest points at b.
        push("push", "library/busybox", "latest", a, null, b, a);
        HttpResponse<String> mismatch = admin("PUT", u + "images/" + a + "/checksum", null, "X-Docker-Checksum-Payload", "sha256:00");
        assertEquals(400, mismatch.statusCode());
        assertEquals("{\"error\": \"Checksum mismatch\"}", mismatch.body());
        // With no payload header the checksum PUT is still answered "true".
        assertEquals("true", admin("PUT", u + "images/" + a + "/checksum", null).body());

        // the one-part name lands in library; the anonymous caller may not write
        assertEquals(204, admin("PUT", u + "repositories/busybox/images", list(id('c'))).statusCode());
        assertTrue(call("GET", u + "repositories/library/busybox/images", null).body().contains(id('c')));
        assertEquals(401, call("PUT", u + "images/" + id('c') + "/json", imageJson(id('c'), null)).statusCode());
        assertEquals(401, call("PUT", u + "repositories/library/busybox/tags/x", '"' + a + '"',
                "Content-Type", "application/json").statusCode());
        // The anonymous json PUT was refused, so no json.json exists for c in storage.
        assertEquals(404, generic("push", "images/" + id('c') + "/json.json"));
    }

    @Test
    void pull() throws Exception {
        String u = "/api/docker/pull/v1/";
        String d = id('d'), e = id('e');
        // d is the base and e its child, so tag 1.0 names e.
        push("pull", "acme/tool", "1.0", d, null, e, d);
        assertEquals(list(d, e), call("GET", u + "repositories/acme/tool/images", null).body().replaceAll("\\s", ""));
        assertEquals("{\"1.0\":\"" + e + "\"}", call("GET", u + "repositories/acme/tool/tags", null).body());
        assertEquals('"' + e + '"', call("GET", u + "repositories/acme/tool/tags/1.0", null).body());
        String tagJson = call("GET", u + "repositories/acme/tool/tags/1.0/json", null).body();
        assertTrue(tagJson.contains("\"docker_version\" : \"1.6.2\"") && tagJson.contains("\"kernel\" : \"3.16.0\""), tagJson);
        // Ancestry runs from the image back to its root: e first, then its parent d.
        assertEquals("[\"" + e + "\",\"" + d + "\"]", call("GET", u + "images/" + e + "/ancestry", null).body().replaceAll("\\s", ""));
        HttpResponse<String> json = call("GET", u + "images/" + e + "/json", null);
        assertEquals(imageJson(e, d), json.body());
        assertEquals("application/json", json.headers().firstValue("Content-Type").orElse(""));
        assertEquals("EEE", call("GET", u + "images/" + e + "/layer", null).body());

        // json without its layer is not served; unknown names and ids are 404
        String f = id('f');
        admin("PUT", u + "images/" + f + "/json", imageJson(f, null));
        assertEquals(404, call("GET", u + "images/" + f + "/json", null).statusCode());
        assertEquals(404, call("GET", u + "repositories/acme/none/tags", null).statusCode());
        assertEquals(404, call("GET", u + "repositories/acme/tool/tags/2.0", null).statusCode());
        assertEquals(404, call("GET", u + "images/" + id('9') + "/layer", null).statusCode());
    }

    @Test
    void search() throws Exception {
        push("search", "library/busybox", "latest", id('1'), null);
        push("search", "acme/alpine", "3", id('2'), null);
        // Only library/busybox contains "busy"; acme/alpine is left out of the results and the
        // description comes back as null.
        assertEquals("{\"query\":\"busy\",\"num_results\":1,\"results\":[{\"name\":\"library/busybox\",\"description\":null}]}",
                call("GET", "/api/docker/search/v1/search?q=busy", null).body());
    }

    @Test
    void deleteTagAndRepository() throws Exception {
        String u = "/api/docker/del/v1/repositories/library/app";
        String base = id('4'), one = id('5'), two = id('6'), ghost = id('7');
        // Both tags share base; v1 names one and v2 names two.
        push("del", "library/app", "v1", base, null, one, base);
        push("del", "library/app", "v2", base, null, two, base);
        // a tag may name an image that was never pushed
        assertEquals("true", admin("PUT", u + "/tags/v3", '"' + ghost + '"').body());

        assertEquals(401, call("DELETE", u + "/tags/v1", null).statusCode());
        // Removing v1 drops one's layer file but keeps base's, since v2 still reaches base.
        assertEquals(200, admin("DELETE", u + "/tags/v1", null).statusCode());
        assertEquals(404, generic("del", "images/" + one + "/layer.tar"));
        assertEquals(200, generic("del", "images/" + base + "/layer.tar"));
        assertEquals(list(base, two), call("GET", u + "/images", null).body().replaceAll("\\s", ""));
        // The tag is already gone, so a second delete gets 404.
        assertEquals(404, admin("DELETE", u + "/tags/v1", null).statusCode());

        assertEquals(401, call("DELETE", u, null).statusCode());
        // Deleting the whole repository removes its index, its tags and the image files of base
        // and two.
        assertEquals(200, admin("DELETE", u, null).statusCode());
        assertEquals(404, call("GET", u + "/images", null).statusCode());
        assertEquals(404, call("GET", u + "/tags", null).statusCode());
        assertEquals(404, generic("del", "images/" + base + "/json.json"));
        assertEquals(404, generic("del", "images/" + two + "/ancestry.json"));
    }

    @Test
    void promotion() throws Exception {
        String base = id('8'), one = id('9'), two = id('0');
        // Gives src the same shape as the delete test: a shared base, with v1 on one and v2 on
        // two.
        push("src", "library/app", "v1", base, null, one, base);
        push("src", "library/app", "v2", base, null, two, base);
        Storage storage = server.host().storage();
        HostUser admin = new HostUser("admin", true, false);
        // Both repositories are opened as the admin user built above; its two flags are as given
        // to HostUser.
        Repo from = storage.repo("src", admin);
        Repo to = storage.repo("dst", admin);
        // a target tag that names an image never pushed does not stop the promotion
        assertEquals("true", admin("PUT", "/api/docker/dst/v1/repositories/library/app/tags/v0", '"' + id('3') + '"').body());

        // copy false moves the tag: after promote the source loses tag v1 and one's layer, while
        // the target gains the tag, the layer "999" and the ancestry one then base.
        DockerPromotion move = promotion("library/app", "v1", false);
        new DockerPromotionHelper(from, to, move).promote();
        String s = "/api/docker/src/v1/", t = "/api/docker/dst/v1/";
        assertEquals(404, call("GET", s + "repositories/library/app/tags/v1", null).statusCode());
        assertEquals(404, generic("src", "images/" + one + "/layer.tar"));
        assertEquals(list(base, two), call("GET", s + "repositories/library/app/images", null).body().replaceAll("\\s", ""));
        assertEquals('"' + one + '"', call("GET", t + "repositories/library/app/tags/v1", null).body());
        assertEquals("999", call("GET", t + "images/" + one + "/layer", null).body());
        assertEquals("[\"" + one + "\",\"" + base + "\"]", call("GET", t + "images/" + one + "/ancestry", null).body().replaceAll("\\s", ""));
        String index = call("GET", t + "repositories/library/app/images", null).body();
        // The target index takes only the images reachable from the moved tag, so it holds one and
        // base but not two.
        assertTrue(index.contains(one) && index.contains(base) && !index.contains(two), index);

        // a whole repository, copied: the source keeps it, the target gets the source index
        new DockerPromotionHelper(from, to, promotion("library/app", null, true)).promote();
        // Only v2 is left in the source, because v1 was moved out earlier in this test.
        assertEquals("{\"v2\":\"" + two + "\"}", call("GET", s + "repositories/library/app/tags", null).body());
        assertEquals(list(base, two), call("GET", t + "repositories/library/app/images", null).body().replaceAll("\\s", ""));
        assertEquals("000", call("GET", t + "images/" + two + "/layer", null).body());

        // An unknown tag fails with a not-found exception, and an anonymous target repository with
        // an authorization exception.
        assertThrows(DockerNotFoundException.class,
                () -> new DockerPromotionHelper(from, to, promotion("library/app", "v9", true)).promote());
        Repo readOnly = storage.repo("dst", HostUser.ANONYMOUS);
        assertThrows(DockerAuthorizationException.class,
                () -> new DockerPromotionHelper(from, readOnly, promotion("library/app", "v2", true)).promote());
        // The failed promotions left no v9 tag behind in the target.
        assertFalse(call("GET", t + "repositories/library/app/tags", null).body().contains("v9"));
    }

    /**
     * A null tag promotes the whole repository, and copy false moves instead of copying; the
     * target is always dst.
     */
    static DockerPromotion promotion(String repository, String tag, boolean copy) {
        DockerPromotion promotion = new DockerPromotion();
        promotion.targetRepo = "dst";
        promotion.dockerRepository = repository;
        promotion.tag = tag;
        promotion.copy = copy;
        return promotion;
    }
}

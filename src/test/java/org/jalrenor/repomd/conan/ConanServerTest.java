/*
 * Drives the Conan v1 and v2 REST routes of a started host server over HTTP, the way a conan
 * client would, and also calls a few handler and indexer classes directly against the same
 * storage. One server with the single repository conan-local serves every test, and each test
 * works under its own recipe names. Writes go through put or admin, which add admin Basic
 * credentials; plain reads are anonymous. Several checks read attributes or call Storage directly
 * to see what the HTTP calls left behind.
 */
package org.jalrenor.repomd.conan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MultivaluedHashMap;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.jalrenor.repomd.IndexEvent;
import org.jalrenor.repomd.conan.rest.updown.LocalUpDownConanHandler;
import org.jalrenor.repomd.conan.search.ConanPackagesIndexByteSearcher;
import org.jalrenor.repomd.conan.search.SearchParams;
import org.jalrenor.repomd.conan.v2.index.ConanIndexEvent;
import org.jalrenor.repomd.conan.v2.index.ConanMetadataIndexer;
import org.jalrenor.repomd.conan.v2.rest.handler.ConanV2LocalRepoHandler;
import org.jalrenor.repomd.conan.v2.rest.model.ConanPackageModel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.host.HostServer;
import org.talleto.host.HostSettings;
import org.talleto.host.HostUser;
import org.talleto.host.Storage;
import org.talleto.host.conan.ConanHostContext;
import org.talleto.host.conan.ConanRepoService;

/** Conan v1 and v2 from the started server, at /api/conan/conan-local, as the conan client calls it. */
public class ConanServerTest {
    static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * A ready Basic header for admin:password, the only configured user.
     */
    static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:password".getBytes());
    /**
     * The recipe carries author, license and url values, which the recipe searches later filter
     * on.
     */
    static final String CONANFILE = "from conans import ConanFile\nclass Pkg(ConanFile):\n    author = \"Dev\"\n"
            + "    license = \"Zlib\"\n    url = \"https://x.org\"\n";
    /**
     * This conaninfo has settings, options and recipe_hash sections; package search is expected to
     * return them as nested JSON with recipe_hash h1. WINDOWS has shared=True, so options.shared
     * queries tell the two packages apart.
     */
    static final String LINUX = "[settings]\n    arch=x86_64\n    os=Linux\n[options]\n    shared=False\n[recipe_hash]\n    h1\n";
    static final String WINDOWS = "[settings]\n    os=Windows\n[options]\n    shared=True\n";
    @TempDir
    static Path dir;
    static HostServer server;
    static String base;
    /**
     * r is the Conan API root of conan-local; base alone reaches the generic repository paths.
     */
    static String r;

    @BeforeAll
    static void start() throws Exception {
        server = HostServer.start(HostSettings.of(dir, Map.of("conan-local", "conan"),
                Map.of("admin", "password")), type -> null);
        base = "http://127.0.0.1:" + server.port();
        r = base + "/api/conan/conan-local";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /** headers: name, value pairs; a null body sends none. */
    static HttpResponse<String> call(String method, String url, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).method(method,
                body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // Headers are read two at a time, so an odd count throws at headers[i + 1].
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> get(String url) throws Exception {
        return call("GET", url, null);
    }

    static int put(String url, String body, String... headers) throws Exception {
        // List.toArray copies into the given array when it is large enough, which leaves the last
        // two slots for the Authorization pair; e.g. four header strings give a six-slot array
        // with Authorization at index 4 and ADMIN at 5.
        String[] all = List.of(headers).toArray(new String[headers.length + 2]);
        all[headers.length] = "Authorization";
        all[headers.length + 1] = ADMIN;
        return call("PUT", url, body, all).statusCode();
    }

    static HttpResponse<String> admin(String method, String url, String json) throws Exception {
        // A null json sends no body, which the DELETE calls use.
        return call(method, url, json, "Authorization", ADMIN, "Content-Type", "application/json");
    }

    @Test
    void pingAndSignIn() throws Exception {
        // With client version 0.18.0 the reply must carry server version 0.20.0, capabilities that
        // include revisions, and the check result outdated.
        HttpResponse<String> ping = call("GET", r + "/v1/ping", null, "X-Conan-Client-Version", "0.18.0");
        assertEquals(200, ping.statusCode());
        assertEquals("0.20.0", ping.headers().firstValue("X-Conan-Server-Version").orElseThrow());
        assertTrue(ping.headers().firstValue("X-Conan-Server-Capabilities").orElseThrow().contains("revisions"));
        assertEquals("outdated", ping.headers().firstValue("X-Conan-Client-Version-Check").orElseThrow());

        // Authenticating without credentials must fail with a challenge, and the error reply still
        // carries the server version header.
        HttpResponse<String> anonymous = get(r + "/v2/users/authenticate");
        assertEquals(401, anonymous.statusCode());
        assertTrue(anonymous.headers().firstValue("WWW-Authenticate").isPresent());
        assertEquals("0.20.0", anonymous.headers().firstValue("X-Conan-Server-Version").orElseThrow());

        // The body of the authenticated call is taken as the token and sent back as a Bearer
        // credential; check_credentials answers with the user name.
        String token = call("GET", r + "/v2/users/authenticate", null, "Authorization", ADMIN).body();
        HttpResponse<String> check = call("GET", r + "/v1/users/check_credentials", null, "Authorization", "Bearer " + token);
        assertEquals(200, check.statusCode());
        assertEquals("admin", check.body());
    }

    @Test
    void conan1UploadInstallRemove() throws Exception {
        String c1 = r + "/v1/conans/foo/1.0/me/stable";
        String f1 = r + "/v1/files/me/foo/1.0/stable/0";
        // upload_urls takes a map of file name to size and answers with one URL per file under
        // /v1/files, laid out as user/name/version/channel and a trailing 0 segment.
        HttpResponse<String> urls = admin("POST", c1 + "/upload_urls", "{\"conanfile.py\":9,\"conanmanifest.txt\":2}");
        assertTrue(urls.body().contains("\"conanfile.py\":\"" + f1 + "/export/conanfile.py\""), urls.body());
        assertEquals(201, put(f1 + "/export/conanfile.py", CONANFILE));
        assertEquals(201, put(f1 + "/export/conanmanifest.txt", "m"));
        assertTrue(admin("POST", c1 + "/packages/pkgA/upload_urls", "{\"conaninfo.txt\":1}").body()
                .contains(f1 + "/package/pkgA/0/conaninfo.txt"));
        assertEquals(201, put(f1 + "/package/pkgA/0/conaninfo.txt", LINUX));
        assertEquals(201, put(f1 + "/package/pkgA/0/conan_package.tgz", "tgz"));
        // anonymous writes are asked to sign in
        assertEquals(401, call("PUT", f1 + "/export/x.txt", "x").statusCode());

        // The recipe GET maps each stored file name to the MD5 of its content, listing the
        // manifest first.
        assertEquals("{\"conanmanifest.txt\":\"" + DigestUtils.md5Hex("m") + "\",\"conanfile.py\":\""
                + DigestUtils.md5Hex(CONANFILE) + "\"}", get(c1).body());
        assertTrue(get(c1 + "/packages/pkgA").body().contains("\"conan_package.tgz\":\"" + DigestUtils.md5Hex("tgz")));
        // The digest route lists only the manifest, with its download URL.
        assertEquals("{\"conanmanifest.txt\":\"" + f1 + "/export/conanmanifest.txt\"}", get(c1 + "/digest").body());
        assertTrue(get(c1 + "/packages/pkgA/download_urls").body().contains(f1 + "/package/pkgA/0/conan_package.tgz"));
        assertEquals(CONANFILE, get(f1 + "/export/conanfile.py").body());
        assertEquals(404, get(c1 + "/packages/pkgB").statusCode());
        // properties from conanfile.py and conaninfo.txt
        assertEquals("{\"results\":[\"foo/1.0@me/stable\"]}", get(r + "/v1/conans/search?q=name=foo,author=Dev,license=Zlib").body());
        // The query decodes to "os=Linux AND options.shared=False" and must return a map keyed by
        // package id.
        assertTrue(get(c1 + "/search?q=os%3DLinux%20AND%20options.shared%3DFalse").body().startsWith("{\"pkgA\":"));

        // A file name with .. is rejected with 400.
        assertEquals(400, admin("POST", c1 + "/remove_files", "{\"files\":[\"../x\"]}").statusCode());
        assertEquals(200, admin("POST", c1 + "/packages/pkgA/remove_files", "{\"files\":[\"conan_package.tgz\"]}").statusCode());
        assertEquals(404, get(f1 + "/package/pkgA/0/conan_package.tgz").statusCode());
        // Unknown package ids give 404 with a message, while an empty body deletes every package
        // of the recipe, which is why pkgA is gone afterwards.
        HttpResponse<String> none = admin("POST", c1 + "/packages/delete", "{\"package_ids\":[\"nope\"]}");
        assertEquals("404 Couldn't find packages for deletion", none.statusCode() + " " + none.body());
        assertEquals(200, admin("POST", c1 + "/packages/delete", "{}").statusCode());
        assertEquals(404, get(c1 + "/packages/pkgA").statusCode());
        // Deleting the recipe needs credentials: 401 anonymously, 200 as admin, after which the
        // recipe is gone.
        assertEquals(401, call("DELETE", c1, null).statusCode());
        assertEquals(200, admin("DELETE", c1, null).statusCode());
        assertEquals(404, get(c1).statusCode());
    }

    @Test
    void conan2UploadInstallRemove() throws Exception {
        // v2 references use _ for user and channel; p1 is package p1 under recipe revision r1.
        String c2 = r + "/v2/conans/bzip2/1.0/_/_";
        String p1 = c2 + "/revisions/r1/packages/p1";
        assertEquals(201, put(c2 + "/revisions/r1/files/conanfile.py", CONANFILE));
        assertEquals(201, put(p1 + "/revisions/q1/files/conaninfo.txt", LINUX));
        assertEquals(201, put(p1 + "/revisions/q1/files/conan_package.tgz", "tgz"));
        // The pause puts r2's time after r1's, and the list below expects r2, the newer one,
        // first.
        Thread.sleep(5);
        assertEquals(201, put(c2 + "/revisions/r2/files/conanfile.py", CONANFILE));
        assertEquals(201, put(c2 + "/revisions/r2/packages/p2/revisions/q2/files/conaninfo.txt", WINDOWS));

        // A list of recipe revisions has a null packageReference.
        assertTrue(get(c2 + "/revisions").body().matches(
                "\\{\"reference\":\"bzip2/1.0@_/_\",\"packageReference\":null,\"revisions\":\\[\\{\"revision\":\"r2\".*\"r1\".*"));
        assertTrue(get(c2 + "/latest").body().startsWith("{\"revision\":\"r2\",\"time\":\""));
        // Package references take the form name/version@user/channel#recipeRevision:packageId.
        assertTrue(get(p1 + "/revisions").body().contains("\"packageReference\":\"bzip2/1.0@_/_#r1:p1\""));
        assertTrue(get(p1 + "/latest").body().startsWith("{\"revision\":\"q1\""));
        // Each file maps to an empty object; an unknown revision such as r9 gives 404.
        assertEquals("{\"files\":{\"conanfile.py\":{}}}", get(c2 + "/revisions/r1/files").body());
        assertEquals(404, get(c2 + "/revisions/r9/files").statusCode());
        assertEquals("tgz", get(p1 + "/revisions/q1/files/conan_package.tgz").body());
        HttpResponse<String> head = call("HEAD", p1 + "/revisions/q1/files/conan_package.tgz", null);
        // HEAD reports the stored size, 3 bytes for "tgz", without a body.
        assertEquals("3", head.headers().firstValue("Content-Length").orElseThrow());
        assertEquals(404, call("HEAD", p1 + "/revisions/q1/files/none", null).statusCode());
        // the revision index also reaches generic downloads
        assertTrue(get(base + "/conan-local/_/bzip2/1.0/_/index.json").body().contains("\"revision\" : \"r1\""));

        // Deleting r1 drops it from the list and takes its packages along, so p1's latest becomes
        // 404.
        assertEquals(200, admin("DELETE", c2 + "/revisions/r1", null).statusCode());
        assertFalse(get(c2 + "/revisions").body().contains("r1"));
        assertEquals(404, get(p1 + "/latest").statusCode());
        assertEquals(200, admin("DELETE", c2 + "/revisions/r2/packages/p2/revisions/q2", null).statusCode());
        // Deleting every package of r2 succeeds once and then gives 404; the recipe delete below
        // behaves the same way.
        assertEquals(200, admin("DELETE", c2 + "/revisions/r2/packages", null).statusCode());
        assertEquals(404, admin("DELETE", c2 + "/revisions/r2/packages", null).statusCode());
        assertEquals(200, admin("DELETE", c2, null).statusCode());
        assertEquals(404, get(c2 + "/revisions").statusCode());
        assertEquals(404, admin("DELETE", c2, null).statusCode());
    }

    @Test
    void searchRecipesAndPackages() throws Exception {
        String c2 = r + "/v2/conans/zlib/1.3/_/_";
        assertEquals(201, put(c2 + "/revisions/r1/files/conanfile.py", CONANFILE));
        assertEquals(201, put(c2 + "/revisions/r1/packages/p1/revisions/q1/files/conaninfo.txt", LINUX));
        assertEquals(201, put(c2 + "/revisions/r1/packages/p2/revisions/q1/files/conaninfo.txt", WINDOWS));

        // Each query, whether a name/version pattern, a name prefix, key=value filters on recipe
        // values or a reference with an encoded # revision, must find exactly the zlib recipe.
        for (String query : List.of("zlib/*", "zl*", "name=zlib,os=Linux", "name=zlib,url=https://x.org", "zlib/1.3@_/_%23r1")) {
            assertEquals("{\"results\":[\"zlib/1.3@_/_\"]}", get(r + "/v2/conans/search?q=" + query).body(), query);
        }
        assertEquals("{\"results\":[]}", get(r + "/v2/conans/search?q=nothing*").body());
        // the index byte scan (no route turns it on) also reads an index with other fields first
        assertEquals(Set.of("_/zlib/1.3/_/index.json"), ConanPackagesIndexByteSearcher.search(new ByteArrayInputStream(
                "{\"info\":{\"v\":1},\"packages\":[\"zlib/1.3@_/_\"]}".getBytes()), new SearchParams()));
        // v1 search accepts only keys it knows, and foo is rejected with 400 and a message naming
        // it.
        HttpResponse<String> bad = get(r + "/v1/conans/search?q=foo=bar");
        assertEquals("400 Unknown query key: foo", bad.statusCode() + " " + bad.body());

        // The query decodes to "os=Linux AND arch=x86_64"; results map each package id to its
        // settings, options and recipe_hash.
        String linux = get(c2 + "/revisions/r1/search?q=os%3DLinux%20AND%20arch%3Dx86_64").body();
        assertTrue(linux.startsWith("{\"p1\":{\"settings\":{\"os\":\"Linux\",\"arch\":\"x86_64\"},\"options\":{\"shared\":\"False\"}"), linux);
        assertTrue(linux.contains("\"recipe_hash\":\"h1\""), linux);
        assertTrue(get(c2 + "/search?q=options.shared%3DTrue").body().startsWith("{\"p2\":"));
        // A package search with no match gives an empty object, not 404.
        assertEquals("{}", get(r + "/v1/conans/zlib/1.3/_/_/search?q=os%3DMac").body());
        // name is no package property, so package search rejects it with 400.
        assertEquals(400, get(c2 + "/search?q=name%3Dzlib").statusCode());
        HttpResponse<String> missing = get(r + "/v1/conans/zlib/9/_/_/search");
        // The message names the storage path, laid out as user/name/version/channel.
        assertEquals("404 Recipe not found: _/zlib/9/_", missing.statusCode() + " " + missing.body());
    }

    @Test
    void checksumDeployAndUploadProperties() throws Exception {
        String f1 = r + "/v1/files/me/bar/2.0/stable/0";
        String content = "checksum deploy content";
        // The content is first stored normally, so that its SHA-1 is known to the server.
        assertEquals(201, put(f1 + "/export/conanmanifest.txt", content));
        // A checksum deploy sends no body, only a SHA-1; the GET below shows the existing content
        // copied to the new path. An unknown SHA-1 gives 404 and stores nothing.
        assertEquals(201, put(f1 + "/package/p/0/conanmanifest.txt", null,
                "X-Checksum-Deploy", "true", "X-Checksum-Sha1", DigestUtils.sha1Hex(content)));
        assertEquals(content, get(f1 + "/package/p/0/conanmanifest.txt").body());
        assertEquals(404, put(f1 + "/package/p/0/other.txt", null,
                "X-Checksum-Deploy", "true", "X-Checksum-Sha1", DigestUtils.sha1Hex("unknown")));
        assertEquals(404, get(f1 + "/package/p/0/other.txt").statusCode());

        // The matrix parameter build.name=b1 on the files segment becomes an attribute, and the
        // header value a;b is split into a tags list.
        assertEquals(201, put(r + "/v1/files;build.name=b1/me/bar/2.0/stable/0/export/f", "f",
                "artifact_property_tags", "a;b"));
        Storage storage = server.host().storage();
        assertEquals("b1", storage.attribute("conan-local", "me/bar/2.0/stable/0/export/f", "build.name"));
        assertEquals(List.of("a", "b"), storage.attributes("conan-local", "me/bar/2.0/stable/0/export/f").get("tags"));
    }

    @Test
    void revisionIndexFollowsEveryTimestampChange() throws Exception {
        // In storage the recipe is u/idx/1/c, which is user/name/version/channel; the .timestamp
        // files hold the revision times that index.json follows.
        String generic = base + "/conan-local/u/idx/1/c";
        assertEquals(201, put(generic + "/rA/.timestamp", "1000"));
        assertEquals(201, put(generic + "/rB/.timestamp", "2000"));
        assertEquals(201, put(generic + "/rB/package/p/q/.timestamp", "3000"));
        // rB, at 2000, comes before rA, at 1000: newest first.
        assertTrue(get(generic + "/index.json").body().matches("(?s).*\"rB\".*\"rA\".*"));
        // A package .timestamp under rB/package/p/q yields a package index whose reference is
        // idx/1@u/c#rB:p.
        assertTrue(get(generic + "/rB/package/p/index.json").body().contains("\"packageReference\" : \"idx/1@u/c#rB:p\""));
        // A generic delete of the revision folder answers 204 and drops rB from the recipe index.
        assertEquals(204, call("DELETE", generic + "/rB", null, "Authorization", ADMIN).statusCode());
        String index = get(generic + "/index.json").body();
        assertTrue(index.contains("rA") && !index.contains("rB"), index);

        // a full rebuild from the .timestamp files
        Storage storage = server.host().storage();
        // Removing index.json first means the indexer has to rebuild it from the .timestamp files
        // alone.
        storage.delete("conan-local", "u/idx/1/c/index.json");
        ConanHostContext context = new ConanHostContext(storage, "conan-local", HostUser.ANONYMOUS);
        context.setContextPath("u/idx/1/c");
        // The events ask for the recipe folder to be indexed and then mark the reindex as
        // completed.
        new ConanMetadataIndexer(new ConanRepoService(storage.repo(context))).index(context, new IndexEvent[]{
                new ConanIndexEvent.Index("u/idx/1/c", List.of("u/idx/1/c")), new ConanIndexEvent.ReindexCompleted()});
        assertTrue(get(generic + "/index.json").body().contains("\"revision\" : \"rA\""));
        // The v2 route idx/1/u/c reads the rebuilt index at storage path u/idx/1/c.
        assertEquals(200, get(r + "/v2/conans/idx/1/u/c/latest").statusCode());

        // an index entry without a time is replaced by the timestamp's
        assertEquals(201, put(base + "/conan-local/u/nt/1/c/index.json", "{\"revisions\":[{\"revision\":\"rA\"}]}"));
        assertEquals(201, put(base + "/conan-local/u/nt/1/c/rA/.timestamp", "1000"));
        String timed = get(base + "/conan-local/u/nt/1/c/index.json").body();
        assertTrue(timed.contains("\"revision\" : \"rA\"") && !timed.contains("\"time\" : null"), timed);
    }

    @Test
    void downloadsFromHandlersBuiltWithoutRequest() throws Exception {
        // The package file is deployed through v2 first, so the handlers below have something to
        // serve.
        String c2 = r + "/v2/conans/nr/1.0/_/_/revisions/r1/packages/p1/revisions/q1/files/";
        assertEquals(201, put(c2 + "conan_package.tgz", "tgz"));
        ConanHostContext context = new ConanHostContext(server.host().storage(), "conan-local", HostUser.ANONYMOUS);
        ConanRepoService repoService = new ConanRepoService(server.host().storage().repo(context));
        // Every method of this proxy returns an empty MultivaluedHashMap, so the handlers run with
        // no request headers.
        HttpHeaders headers = (HttpHeaders) Proxy.newProxyInstance(HttpHeaders.class.getClassLoader(),
                new Class<?>[]{HttpHeaders.class}, (proxy, method, args) -> new MultivaluedHashMap<>()); // request headers: none
        // The download path in storage is
        // user/name/version/channel/recipeRevision/package/packageId/packageRevision/file, and
        // null is passed for the last constructor argument.
        assertEquals(200, new LocalUpDownConanHandler(context, repoService, headers, null)
                .download("_/nr/1.0/_/r1/package/p1/q1/conan_package.tgz").getStatus());
        // The v2 handler reaches the same file from model fields rather than from a path.
        assertEquals(200, new ConanV2LocalRepoHandler(context, repoService, headers).getPackageFile(ConanPackageModel.builder()
                .packageName("nr").version("1.0").user("_").channel("_").rRev("r1").packageId("p1").pRev("q1")
                .packageFilePath("conan_package.tgz").build()).getStatus());
    }
}

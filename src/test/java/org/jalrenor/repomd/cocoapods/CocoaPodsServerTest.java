/*
 * Starts a host server with one cocoapods repository, deploys five pod archives over HTTP as admin
 * before any test runs, and checks what the server derived from each: attributes read straight
 * from storage, and spec entries served under .specs. All tests share what start deployed, so the
 * counts checked later depend on exactly that set. The archive helper gets a file name and then
 * alternating entry paths and contents.
 */
package org.jalrenor.repomd.cocoapods;

import static org.jalrenor.repomd.bower.BowerServerTest.archive;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.host.HostServer;
import org.talleto.host.HostSettings;

/** CocoaPods from the started server: generic deploys of pod archives index them. */
class CocoaPodsServerTest {
    static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * A Ruby podspec whose tag is s.version.to_s, so the expected git version 1.0.0 has to come
     * from the version line.
     */
    static final String FOO = "Pod::Spec.new do |s|\n  s.name = 'Foo'\n  s.version = '1.0.0'\n"
            + "  s.license = { :type => 'MIT', :file => 'LICENSE' }\n"
            + "  s.source = { :git => 'https://github.com/acme/Foo.git', :tag => s.version.to_s }\nend\n";
    /**
     * A JSON podspec with an SSH-style git URL; the expected attributes take org acme and repo Bar
     * from it, and the version v2.1 from the tag as written.
     */
    static final String BAR = "{\n  \"name\": \"Bar\",\n  \"version\": \"2.1\",\n  \"license\": {\n    \"type\": \"BSD\"\n  },\n"
            + "  \"source\": {\n    \"git\": \"git@github.com:acme/Bar.git\",\n    \"tag\": \"v2.1\"\n  }\n}\n";
    /**
     * It has no tag, only a branch on a continuation line, and the expected git version is that
     * branch, develop; its licence is a plain string rather than a hash.
     */
    static final String BAZ = "Pod::Spec.new do |s|\n  s.name = 'Baz'\n  s.version = '0.1'\n  s.license = 'MIT'\n"
            + "  s.source = { :git => 'https://github.com/acme/Baz.git',\n    :branch => 'develop' }\nend\n";
    @TempDir
    static Path dir;
    static HostServer server;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        // The repository key pods-local has type cocoapods, and admin with password is the one
        // user; put authenticates as that user.
        server = HostServer.start(HostSettings.of(dir, Map.of("pods-local", "cocoapods"), Map.of("admin", "password")),
                type -> null);
        base = "http://127.0.0.1:" + server.port() + "/pods-local/";
        put("Foo/Foo-1.0.0.tar.gz", archive("x.tar.gz", "Foo/README", "hi", "Foo/Foo.podspec", FOO));
        put("Bar/Bar-2.1.tgz", archive("x.tgz", "Bar/Bar.podspec.json", BAR));
        put("Baz/Baz-0.1.tar.bz2", archive("x.tar.bz2", "Baz/Baz.podspec", BAZ));
        // The spec sits at the archive root rather than under Qux/, and its version becomes 1/x,
        // which contains a slash; the last test relies on this.
        put("Qux/Qux-1.zip", archive("x.zip", "Qux.podspec", BAZ.replace("'Baz'", "'Qux'").replace("0.1", "1/x")));
        // This archive has no podspec, so it is expected to get no attributes at all.
        put("None/None-1.0.zip", archive("x.zip", "None/README", "no spec here"));
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    static void put(String path, byte[] body) throws Exception {
        // The 201 check runs inside setup, so a failed deploy stops the whole class before any
        // test.
        assertEquals(201, HTTP.send(HttpRequest.newBuilder(URI.create(base + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:password".getBytes()))
                .PUT(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.discarding())
                .statusCode());
    }

    static String get(String path) throws Exception {
        HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(base + path)).build(),
                HttpResponse.BodyHandlers.ofString());
        // Status and body are joined with a space so that one assertEquals checks both, e.g. "200
        // " followed by the spec text.
        return response.statusCode() + " " + response.body();
    }

    static Map<String, List<String>> attributes(String path) {
        // The TreeMap sorts the keys, so toString yields the fixed key order that the expected
        // strings spell out.
        return new TreeMap<>(server.host().storage().attributes("pods-local", path));
    }

    @Test
    void podArchivesGetAttributesAndSpecEntries() throws Exception {
        assertEquals("{pods.git.org=[acme], pods.git.repo=[Foo], pods.git.version=[1.0.0], pods.licenses=[MIT], "
                + "pods.name=[Foo], pods.version=[1.0.0]}", attributes("Foo/Foo-1.0.0.tar.gz").toString());
        // Spec entries live at .specs/name/version/file, and a Ruby spec is served unchanged.
        assertEquals("200 " + FOO, get(".specs/Foo/1.0.0/Foo.podspec"));
        assertEquals("{pods.git.org=[acme], pods.git.repo=[Bar], pods.git.version=[v2.1], pods.licenses=[BSD], "
                + "pods.name=[Bar], pods.version=[2.1]}", attributes("Bar/Bar-2.1.tgz").toString());
        String json = get(".specs/Bar/2.1/Bar.podspec.json");
        // The JSON spec comes back re-serialized, with " : " separators unlike BAR, and fields
        // named gitOrg or valid must not appear in it.
        assertTrue(json.startsWith("200 {\n  \"name\" : \"Bar\",\n  \"version\" : \"2.1\",\n  \"license\""), json);
        assertFalse(json.contains("gitOrg") || json.contains("valid"), json);
        assertEquals("{pods.git.org=[acme], pods.git.repo=[Baz], pods.git.version=[develop], pods.licenses=[MIT], "
                + "pods.name=[Baz], pods.version=[0.1]}", attributes("Baz/Baz-0.1.tar.bz2").toString());
        assertEquals("{}", attributes("None/None-1.0.zip").toString());
    }

    @Test
    void aTagThatInterpolatesTheVersionKeepsItsPrefix() throws Exception {
        // The tag becomes the Ruby interpolation "v#{s.version}", and the expected result v1.1
        // keeps the v in front of the version.
        put("Foo/Foo-1.1.tar.gz", archive("x.tar.gz", "Foo/Foo.podspec",
                FOO.replace("1.0.0", "1.1").replace("s.version.to_s", "\"v#{s.version}\"")));
        assertEquals("[v1.1]", attributes("Foo/Foo-1.1.tar.gz").get("pods.git.version").toString());
    }

    @Test
    void aVersionThatIsNoPathSegmentGetsAttributesButNoEntry() throws Exception {
        assertEquals("[1/x]", attributes("Qux/Qux-1.zip").get("pods.version").toString());
        // Only Foo, Bar and Baz get entries: None has no spec, and Qux's version 1/x cannot be a
        // single path segment.
        assertEquals(3, server.host().storage().children("pods-local", ".specs").size());
        assertFalse(server.host().storage().exists("pods-local", ".specs/Qux"));
    }
}

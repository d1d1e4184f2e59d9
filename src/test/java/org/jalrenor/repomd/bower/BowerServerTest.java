/*
 * Starts one host server on a temporary directory, with a repository bower-local of type bower and
 * an admin user. Before any test runs, it deploys three versions of mylib as .tar.gz, .tgz and
 * .zip, plus one package whose bower.json has no version. The tests then check the indexed
 * attributes and the bower API over HTTP, covering package info, search, git refs, range fetches
 * and downloads. Every test reads the same server and the same deployed files. The uploaded bytes
 * are kept in static fields, so downloads are compared byte for byte against them.
 */
package org.jalrenor.repomd.bower;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.jalrenor.repomd.bower.util.SemVer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.host.HostServer;
import org.talleto.host.HostSettings;
import org.talleto.host.Storage;

/** Bower from the started server: generic deploys, then the bower API at /api/bower/bower-local. */
public class BowerServerTest {
    /**
     * A single client is shared by every request in the class.
     */
    static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Static, so one directory serves the whole class and holds the server's storage.
     */
    @TempDir
    static Path dir;
    static HostServer server;
    static String base;
    static byte[] v100, v120, rc;

    @BeforeAll
    static void start() throws Exception {
        server = HostServer.start(HostSettings.of(dir, Map.of("bower-local", "bower"), Map.of("admin", "password")),
                type -> null);
        base = "http://127.0.0.1:" + server.port();
        // v100 puts bower.json at the archive root, while v120 and rc nest it under mylib/.
        // Indexing is expected to find it at either depth, since the refs test lists all three
        // versions.
        v100 = archive("x.tar.gz", "bower.json", "{\"name\":\"mylib\",\"version\":\"1.0.0\",\"main\":\"a.js\"}");
        v120 = archive("x.tgz", "mylib/bower.json", "{\"name\":\"mylib\",\"version\":\"1.2.0\"}");
        rc = archive("x.zip", "mylib/bower.json", "{\"name\":\"mylib\",\"version\":\"2.0.0-rc.1\"}");
        assertEquals(201, put("mylib/mylib-1.0.0.tar.gz", v100));
        assertEquals(201, put("mylib/mylib-1.2.0.tgz", v120));
        assertEquals(201, put("mylib/mylib-2.0.0-rc.1.zip", rc));
        // a bower.json without a version is not indexed
        assertEquals(201, put("broken/broken-1.0.0.tar.gz", archive("x.tar.gz", "bower.json", "{\"name\":\"broken\"}")));
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /** Builds a .zip, .tar.gz/.tgz or .tar.bz2 (by the name's ending) of name/content pairs. */
    public static byte[] archive(String fileName, String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Zip writes straight to the byte buffer, because the zip format compresses its own
        // entries. A name ending in .bz2 gets bzip2, and any other name, .tar.gz and .tgz
        // included, gets gzip.
        OutputStream out = fileName.endsWith(".bz2") ? new BZip2CompressorOutputStream(bytes)
                : fileName.endsWith(".zip") ? bytes : new GzipCompressorOutputStream(bytes);
        // Closing the archive at the end of the try also closes the compressor under it, which
        // writes the trailers, so the buffer is complete only when it is read after the block.
        try (ArchiveOutputStream archive = fileName.endsWith(".zip") ? new ZipArchiveOutputStream(out)
                : new TarArchiveOutputStream(out)) {
            // Entries come in pairs: a name at an even index and its content at the next one. An
            // odd count throws when the last name has no content.
            for (int i = 0; i < entries.length; i += 2) {
                byte[] data = entries[i + 1].getBytes(StandardCharsets.UTF_8);
                if (archive instanceof ZipArchiveOutputStream) {
                    archive.putArchiveEntry(new ZipArchiveEntry(entries[i]));
                } else {
                    // A tar header records the entry size before the data is written, while a zip
                    // entry needs no size up front.
                    TarArchiveEntry entry = new TarArchiveEntry(entries[i]);
                    entry.setSize(data.length);
                    archive.putArchiveEntry(entry);
                }
                archive.write(data);
                archive.closeArchiveEntry();
            }
        }
        return bytes.toByteArray();
    }

    static int put(String path, byte[] body) throws Exception {
        // Deploys go to the repository's plain path, not the /api/bower prefix, with Basic auth
        // for admin:password. Only the status code is kept.
        return HTTP.send(HttpRequest.newBuilder(URI.create(base + "/bower-local/" + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:password".getBytes()))
                .PUT(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.discarding())
                .statusCode();
    }

    static HttpResponse<byte[]> get(String path) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(base + "/api/bower/bower-local/" + path)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Joins the status and the body, e.g. "404 Package not found", so one assertEquals checks
     * both.
     */
    static String text(HttpResponse<byte[]> response) {
        return response.statusCode() + " " + new String(response.body(), StandardCharsets.UTF_8);
    }

    @Test
    void indexingSetsNameAndVersionOfValidPackagesOnly() {
        Storage storage = server.host().storage();
        assertEquals("mylib", storage.attribute("bower-local", "mylib/mylib-1.2.0.tgz", "bower.name"));
        assertEquals("2.0.0-rc.1", storage.attribute("bower-local", "mylib/mylib-2.0.0-rc.1.zip", "bower.version"));
        assertNull(storage.attribute("bower-local", "broken/broken-1.0.0.tar.gz", "bower.name"));
    }

    @Test
    void packageInfo() throws Exception {
        assertEquals("200 {\"name\":\"mylib\",\"url\":\"art://mylib/mylib\"}", text(get("packages/mylib")));
        // The versionless package got no bower.name, so the API does not know it.
        assertEquals("404 Package not found", text(get("packages/broken")));
    }

    @Test
    void searchListsEachPackageOnce() throws Exception {
        // "lib" matches part of the name mylib, and three deployed versions still give a single
        // entry.
        assertEquals("200 [{\"name\":\"mylib\",\"url\":\"art://mylib/mylib\"}]", text(get("packages/search/lib")));
        assertEquals("200 []", text(get("packages/search/zzz")));
    }

    @Test
    void gitRefsListTheTags() throws Exception {
        // Each line is the SHA-1 hex of the version text, a tab, then refs/tags/<version>, in
        // ascending order. The "200 " prefix sits only on the first line, so only the first
        // expected element carries it.
        String refs = text(get("refs/x/mylib"));
        assertEquals(List.of("200 " + DigestUtils.sha1Hex("1.0.0") + "\trefs/tags/1.0.0",
                DigestUtils.sha1Hex("1.2.0") + "\trefs/tags/1.2.0",
                DigestUtils.sha1Hex("2.0.0-rc.1") + "\trefs/tags/2.0.0-rc.1"), List.of(refs.split("\n")));
        assertEquals(404, get("refs/x/nolib").statusCode());
    }

    @Test
    void fetchByVersionRange() throws Exception {
        // ~1.0.0 allows only 1.0.x, so v100 comes back. ^1.0.0, with the caret sent as %5E, stays
        // below 2.0.0, so 1.2.0 wins and 2.0.0-rc.1 is left out.
        assertArrayEquals(v100, get("binaries/x/mylib.git/~1.0.0").body());
        assertArrayEquals(v120, get("binaries/x/mylib.git/%5E1.0.0").body());
        assertEquals("404 No version found for 3.x. Available tags: [1.0.0, 1.2.0, 2.0.0-rc.1], Available branches: []",
                text(get("binaries/x/mylib.git/3.x")));
    }

    @Test
    void downloadByTagBranchAndFile() throws Exception {
        // A tag must match a version exactly, so 1.1.0 gives 404. The branch route resolves the
        // pre-release name to the zip, and the last two paths read stored files by path.
        assertArrayEquals(v120, get("downloadTag/x/mylib/1.2.0").body());
        assertEquals(404, get("downloadTag/x/mylib/1.1.0").statusCode());
        assertArrayEquals(rc, get("downloadBranch/x/mylib/2.0.0-rc.1").body());
        assertArrayEquals(v100, get("mylib/mylib-1.0.0.tar.gz").body());
        assertEquals(404, get("mylib/mylib-9.zip").statusCode());
    }

    @Test
    void maxSatisfyingPrefersReleasesAndKeepsTheCallersSpelling() {
        // The release v1.0.0 beats the higher pre-release 1.1.0-beta and comes back with its "v"
        // as given.
        assertEquals("v1.0.0", SemVer.maxSatisfying(List.of("v1.0.0", "1.1.0-beta"), ">=1.0.0"));
        // When only a pre-release satisfies the range, it is returned, and 0.9.0 falls below the
        // range.
        assertEquals("1.1.0-beta", SemVer.maxSatisfying(List.of("0.9.0", "1.1.0-beta"), ">=1.0.0"));
        // A range that cannot be parsed yields null instead of throwing.
        assertNull(SemVer.maxSatisfying(List.of("1.0.0"), "not a range"));
    }
}

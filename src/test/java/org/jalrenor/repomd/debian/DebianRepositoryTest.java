/*
 * Starts a host server with five debian repositories and a freshly generated signing key, then
 * checks that deploys and deletes over HTTP keep Packages, Packages.gz and signed Release files
 * current, both in the dists layout and in the trivial layout that a setting selects per
 * repository. Requests and .deb archives come from the DpkgFiles helpers, and the lists of package
 * names compared here come from names. One test works through the Repo API and the extractors
 * directly, and the last starts its own gated server.
 */
package org.jalrenor.repomd.debian;

import static org.jalrenor.repomd.dpkg.DpkgFiles.ar;
import static org.jalrenor.repomd.dpkg.DpkgFiles.call;
import static org.jalrenor.repomd.dpkg.DpkgFiles.control;
import static org.jalrenor.repomd.dpkg.DpkgFiles.deb;
import static org.jalrenor.repomd.dpkg.DpkgFiles.debXz;
import static org.jalrenor.repomd.dpkg.DpkgFiles.names;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.debian.extractor.DebianMetadataExtractor;
import org.jalrenor.repomd.debian.indexer.DebianRepoMetadataIndexerFactory;
import org.jalrenor.repomd.debian.packages.DebianPackageMetadataExtractor;
import org.jalrenor.repomd.dpkg.model.DpkgMetadata;
import org.jalrenor.repomd.util.GpgSigner;
import org.jalrenor.repomd.util.TestKeys;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.host.HostServer;
import org.talleto.host.HostSettings;
import org.talleto.host.HostUser;
import org.talleto.host.Storage;
import org.talleto.host.addon.AddonHost;

/**
 * Debian repositories on the server stand-in without the licence gate: generic deploy of .deb
 * files runs the indexers; one test shows that the gate lets opkg through.
 */
class DebianRepositoryTest {

    /**
     * Followed by an architecture and /Packages to reach one binary index of stable/main.
     */
    static final String BIN = "/deb/dists/stable/main/binary-";

    @TempDir
    static Path dir;
    static HostSettings settings;
    static HostServer server;
    static String publicKey;

    @BeforeAll
    static void start() throws Exception {
        // A key pair is generated for each run with passphrase secret; the private half goes to a
        // file named in the settings, and the public half verifies Release signatures.
        TestKeys keys = TestKeys.generate("secret");
        publicKey = keys.publicKey;
        Files.writeString(dir.resolve("secret.asc"), keys.privateKey);
        // Repository keys map to type debian; debian.flat.layout=trivial makes flat use the
        // trivial layout from the start, while deb and sw begin with dists.
        settings = HostSettings.of(dir.resolve("data"), Map.of("deb", "debian", "flat", "debian", "sw", "debian", "read", "debian", "moves", "debian"),
                Map.of("admin", "password")).with("gpg.key.private", dir.resolve("secret.asc").toString())
                .with("gpg.key.passphrase", "secret").with("debian.flat.layout", "trivial");
        server = HostServer.start(settings, type -> null);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    static Storage storage() {
        return server.host().storage();
    }

    static byte[] get(String path) throws Exception {
        var response = call(server.port(), "GET", path, null);
        // Passing the path as the message names the failing URL.
        assertEquals(200, response.statusCode(), path);
        return response.body();
    }

    static void put(String repo, String name, String arch, String dist) throws Exception {
        // Without a distribution the path carries no matrix coordinates; "hello-test", "amd64",
        // "stable" gives
        // /deb/pool/h/hello-test_1.0_amd64.deb;deb.distribution=stable;deb.component=main;deb.architecture=amd64.
        String coordinates = dist == null ? "" : ";deb.distribution=" + dist + ";deb.component=main;deb.architecture=" + arch;
        assertEquals(201, call(server.port(), "PUT", "/" + repo + "/pool/h/" + name + "_1.0_" + arch + ".deb" + coordinates,
                deb(control(name, "1.0", arch))).statusCode());
    }

    static void assertSigned(String path) throws Exception {
        // The detached signature at path + ".gpg" is read as ASCII text and checked against the
        // exact bytes served.
        assertTrue(GpgSigner.verifyFile(publicKey, new String(get(path + ".gpg"), StandardCharsets.US_ASCII),
                new ByteArrayInputStream(get(path))));
    }

    static Map<String, String> packagesFiles(String repo) throws Exception {
        // Keyed by storage path, so that two snapshots of every Packages file under dists can be
        // compared with equals.
        Map<String, String> files = new TreeMap<>();
        for (var artifact : storage().findByName(repo, "dists", "Packages*")) {
            files.put(artifact.getPath(), new String(storage().read(repo, artifact.getPath()).readAllBytes()));
        }
        return files;
    }

    @Test
    void readsControlAndEnrichesItWithTheStoredFile() throws Exception {
        Repo<?> repo = storage().repo("read", HostUser.ANONYMOUS);
        byte[] deb = deb(control("hello-test", "1.0-1", "amd64"));
        // The same package goes into three folders, so that enrichMetadata can be applied three
        // times to one metadata object.
        for (String folder : List.of("a", "b", "c")) {
            repo.write("read/" + folder + "/x.deb", new ByteArrayInputStream(deb));
        }
        // Plain text, an archive with an xz control part, and an archive with no control member;
        // the first and last must give null.
        repo.write("read/notes.deb", new ByteArrayInputStream("just text".getBytes()));
        repo.write("read/xz.deb", new ByteArrayInputStream(debXz(control("hello-xz", "1.0-1", "amd64"))));
        repo.write("read/no-control.deb", new ByteArrayInputStream(ar(new String[]{"debian-binary"}, "2.0\n".getBytes())));
        DebianMetadataExtractor extractor = new DebianMetadataExtractor();
        DpkgMetadata metadata = extractor.extract((Repo) repo, repo.artifact("read/a/x.deb"));
        assertEquals("hello-test", metadata.packageName);
        assertEquals("1.0-1", metadata.version);
        assertEquals("Jörg T <t@e.com>", metadata.maintainer);
        // Depends is split at the comma, and the leading space of " bash" is kept.
        assertEquals(List.of("libc6 (>= 2.3)", " bash"), metadata.depends);
        assertNull(extractor.extract((Repo) repo, repo.artifact("read/notes.deb")));
        assertNull(extractor.extract((Repo) repo, repo.artifact("read/no-control.deb")));
        assertEquals("Jörg T <t@e.com>", extractor.extract((Repo) repo, repo.artifact("read/xz.deb")).maintainer);
        assertEquals("hello-xz", new DebianPackageMetadataExtractor().extract((Repo) repo, repo.artifact("read/xz.deb")).packageName);

        // After three rounds the path and the trailing Filename, checksum and Size lines reflect
        // the last artifact, c.
        for (String folder : List.of("a", "b", "c")) {
            extractor.enrichMetadata(metadata, repo.artifact("read/" + folder + "/x.deb"));
        }
        assertEquals("read/c/x.deb", metadata.artifactRelativePath);
        assertTrue(metadata.controlFileContent.endsWith("Filename: read/c/x.deb\nSHA1: " + metadata.sha1Digest
                + "\nMD5sum: " + repo.artifact("read/c/x.deb").getMd5() + "\nSHA256: " + metadata.sha256Digest
                + "\nSize: " + deb.length));
    }

    @Test
    void automaticIndexFollowsDeploysAndDeletes() throws Exception {
        put("deb", "hello-test", "amd64", "stable");
        put("deb", "hello-all", "all", "stable");
        // A deploy with no coordinates must stay out of every index.
        put("deb", "no-coordinates", "amd64", null);
        // An "all" package appears in every binary index, including i386, before any i386 package
        // exists.
        assertEquals(List.of("hello-all", "hello-test"), names(get(BIN + "amd64/Packages")));
        assertEquals(List.of("hello-all"), names(get(BIN + "i386/Packages")));
        assertEquals(List.of("hello-all"), names(get(BIN + "all/Packages")));
        // Packages.gz must decompress to exactly the bytes of Packages.
        assertArrayEquals(get(BIN + "amd64/Packages"),
                new GZIPInputStream(new ByteArrayInputStream(get(BIN + "amd64/Packages.gz"))).readAllBytes());
        String release = new String(get("/deb/dists/stable/Release"));
        assertTrue(release.startsWith("Suite: stable\nCodename: stable\nDate: "), release);
        assertTrue(release.contains("Architectures: all amd64 i386\nComponents: main\nMD5Sum:\n"), release);
        assertTrue(release.contains("SHA256:\n " + storage().artifact("deb", "dists/stable/main/binary-all/Packages")
                .getSha256() + " "), release);
        assertSigned("/deb/dists/stable/Release");

        put("deb", "hello-i386", "i386", "stable");
        assertEquals(List.of("hello-all", "hello-i386"), names(get(BIN + "i386/Packages")));
        // A delete has to take the package back out of the i386 index.
        assertEquals(204, call(server.port(), "DELETE", "/deb/pool/h/hello-i386_1.0_i386.deb", null).statusCode());
        assertEquals(List.of("hello-all"), names(get(BIN + "i386/Packages")));
        put("deb", "hello-all2", "all", "stable");
        assertEquals(List.of("hello-all", "hello-all2", "hello-test"), names(get(BIN + "amd64/Packages")));

        Map<String, String> incremental = packagesFiles("deb");
        // A full rebuild through the AUTOMATIC factory must leave the same Packages files as the
        // incremental updates.
        DebianRepoMetadataIndexerFactory.AUTOMATIC.create(null).index((Repo) storage().repo("deb", HostUser.ANONYMOUS), null);
        assertEquals(incremental, packagesFiles("deb"));
    }

    @Test
    void trivialIndexAndLayoutSwitch() throws Exception {
        put("flat", "hello-test", "amd64", null);
        put("flat", "hello-all", "all", null);
        // The text file is accepted with 201 but must not appear in Packages.
        assertEquals(201, call(server.port(), "PUT", "/flat/pool/notes.deb", "text".getBytes()).statusCode());
        assertEquals(201, call(server.port(), "PUT", "/flat/pool/hello-xz.deb", debXz(control("hello-xz", "1.0", "amd64"))).statusCode());
        assertEquals(List.of("hello-all", "hello-test", "hello-xz"), names(get("/flat/Packages")));
        String release = new String(get("/flat/Release"));
        // A trivial Release has no Suite line and lists Packages.bz2 with its MD5.
        assertFalse(release.contains("Suite:"), release);
        assertTrue(release.contains(" " + storage().artifact("flat", "Packages.bz2").getMd5() + " "), release);
        assertSigned("/flat/Release");

        put("sw", "hello-test", "amd64", "stable");
        assertTrue(storage().exists("sw", "dists/stable/Release"));
        // Changing the live settings switches sw to trivial; the next deploy must remove dists and
        // write a root Packages with both packages.
        settings.with("debian.sw.layout", "trivial");
        put("sw", "hello-all", "all", "stable");
        assertFalse(storage().exists("sw", "dists"));
        assertEquals(List.of("hello-all", "hello-test"), names(get("/sw/Packages")));
        assertTrue(storage().exists("sw", "Release.gpg"));
    }

    @Test
    void indexFollowsAFolderDeleteAndARedeployWithOtherCoordinates() throws Exception {
        put("moves", "hello-one", "amd64", "stable");
        put("moves", "hello-two", "amd64", "stable");
        // Deleting the folder empties the index, which is still served with 200.
        assertEquals(204, call(server.port(), "DELETE", "/moves/pool/h", null).statusCode());
        assertEquals(List.of(), names(get("/moves/dists/stable/main/binary-amd64/Packages")));
        assertEquals(201, call(server.port(), "PUT", "/flat/pool/z/hello-z.deb", deb(control("hello-z", "1.0", "all"))).statusCode());
        assertEquals(204, call(server.port(), "DELETE", "/flat/pool/z", null).statusCode());
        assertFalse(names(get("/flat/Packages")).contains("hello-z"));

        // The same path is deployed twice with different distributions; the second deploy moves
        // the package from stable to testing.
        String path = "/moves/pool/y/hello-one.deb;deb.component=main;deb.architecture=amd64;deb.distribution=";
        assertEquals(201, call(server.port(), "PUT", path + "stable", deb(control("hello-one", "1.0", "amd64"))).statusCode());
        assertEquals(201, call(server.port(), "PUT", path + "testing", deb(control("hello-one", "1.1", "amd64"))).statusCode());
        assertEquals(List.of(), names(get("/moves/dists/stable/main/binary-amd64/Packages")));
        assertTrue(new String(get("/moves/dists/testing/main/binary-amd64/Packages")).contains("Version: 1.1\n"));
    }

    @Test
    void theLicenceGateLetsOpkgThrough() throws Exception {
        // A second server with its own data folder uses the gate from AddonHost, and finally stops
        // it even when the assertion fails.
        HostServer gated = HostServer.start(HostSettings.of(dir.resolve("gated"), Map.of("ipk", "opkg"),
                Map.of("admin", "password")), AddonHost.launch().gate());
        try {
            assertEquals(404, call(gated.port(), "GET", "/ipk/feed/Packages", null).statusCode());
        } finally {
            gated.stop();
        }
    }
}

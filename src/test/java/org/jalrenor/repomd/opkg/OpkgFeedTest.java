/*
 * Runs opkg feeds on a host server that has one repository, ipk, and a GPG signing key written
 * from test keys generated for this run. .ipk files are deployed and deleted by generic requests
 * under feed/. The checks cover each folder's Packages index, its signatures and its
 * Packages.stamps file as deploys, a full reindex and a delete go through. Package bytes, the raw
 * HTTP calls and the parsing of package names come from DpkgFiles.
 */
package org.jalrenor.repomd.opkg;

import static org.jalrenor.repomd.dpkg.DpkgFiles.call;
import static org.jalrenor.repomd.dpkg.DpkgFiles.control;
import static org.jalrenor.repomd.dpkg.DpkgFiles.deb;
import static org.jalrenor.repomd.dpkg.DpkgFiles.names;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.dpkg.DpkgFiles;
import org.jalrenor.repomd.opkg.indexer.OpkgTrivialMetadataIndexer;
import org.jalrenor.repomd.util.GpgSigner;
import org.jalrenor.repomd.util.TestKeys;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.host.HostServer;
import org.talleto.host.HostSettings;
import org.talleto.host.HostUser;

/**
 * Opkg feeds on the server stand-in: generic deploy and delete of .ipk files index their folder.
 */
class OpkgFeedTest {

    @TempDir
    static Path dir;
    static HostServer server;
    static String publicKey;

    @BeforeAll
    static void start() throws Exception {
        // The passphrase given here must be the one set as gpg.key.passphrase below, or the server
        // could not unlock the key.
        TestKeys keys = TestKeys.generate("secret");
        publicKey = keys.publicKey;
        Files.writeString(dir.resolve("secret.asc"), keys.privateKey);
        // The key file sits in dir while the server's data goes to dir/data, which keeps the key
        // out of the repository data.
        server = HostServer.start(HostSettings.of(dir.resolve("data"), Map.of("ipk", "opkg"), Map.of("admin", "password"))
                .with("gpg.key.private", dir.resolve("secret.asc").toString()).with("gpg.key.passphrase", "secret"), type -> null);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    static byte[] get(String path) throws Exception {
        // Every feed path lives under /ipk/feed/; any status other than 200 fails with the path as
        // the message.
        var response = call(server.port(), "GET", "/ipk/feed/" + path, null);
        assertEquals(200, response.statusCode(), path);
        return response.body();
    }

    static void put(String path, byte[] content) throws Exception {
        assertEquals(201, call(server.port(), "PUT", "/ipk/feed/" + path, content).statusCode());
    }

    static void assertSigned(String path) throws Exception {
        // The .sig file is an ASCII-armoured signature over the bytes of the file itself, checked
        // against the public key.
        assertTrue(GpgSigner.verifyFile(publicKey, new String(get(path + ".sig"), StandardCharsets.US_ASCII),
                new ByteArrayInputStream(get(path))), path);
    }

    @Test
    void feedsFollowDeploysAndDeletes() throws Exception {
        // a is built with deb, hello-tgz with ipkTgz, so both archive forms must index.
        put("base/a_1.0_all.ipk", deb(control("a", "1.0", "all")));
        put("base/hello-tgz_1.0_all.ipk", DpkgFiles.ipkTgz(control("hello-tgz", "1.0", "all")));
        // A subfolder keeps its own Packages, so c must appear only in base/sub.
        put("base/sub/c_1.0_all.ipk", deb(control("c", "1.0", "all")));
        // A file that is not a package is still stored, but left out of the index.
        put("base/broken.ipk", "not a package".getBytes());
        byte[] base = get("base/Packages");
        assertEquals(List.of("a", "hello-tgz"), names(base));
        // Filename is relative to the folder of the Packages file.
        assertTrue(new String(base).contains("Filename: hello-tgz_1.0_all.ipk\n"));
        assertEquals(List.of("c"), names(get("base/sub/Packages")));
        assertSigned("base/Packages");
        assertSigned("base/Packages.gz");
        // Packages.stamps has one line for each indexed package in the folder: a and hello-tgz
        // make 2.
        assertEquals(2, new String(get("base/Packages.stamps")).lines().count());

        // A full reindex of the whole repository must yield the same Packages bytes as the
        // indexing done on each deploy.
        new OpkgTrivialMetadataIndexer(null).index((Repo) server.host().storage().repo("ipk", HostUser.ANONYMOUS), null);
        assertEquals(new String(base), new String(get("base/Packages")));
        assertEquals(List.of("c"), names(get("base/sub/Packages")));

        // Deleting a package updates its folder's index and stamps: one package and one line
        // remain.
        assertEquals(204, call(server.port(), "DELETE", "/ipk/feed/base/a_1.0_all.ipk", null).statusCode());
        assertEquals(List.of("hello-tgz"), names(get("base/Packages")));
        assertEquals(1, new String(get("base/Packages.stamps")).lines().count());
    }
}

/*
 * Starts one host server for the whole class, over a JUnit temporary directory with npm-local,
 * bower-local and generic-local mapped to npm, bower and generic and one admin login, behind the
 * add-on host's gate. Calls into npm-local are then expected to get 403 with the no-licence text,
 * while deploys to the other two repositories get 201.
 */
package org.talleto.host.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.host.HostServer;
import org.talleto.host.HostSettings;

/** The started server with the add-on manager's licence check in front of every repository. */
class LicenceGateServerTest {
    static final HttpClient HTTP = HttpClient.newHttpClient();
    @TempDir
    static Path dir;
    static AddonHost addons;
    static HostServer server;

    @BeforeAll
    static void start() throws Exception {
        addons = AddonHost.launch();
        server = HostServer.start(HostSettings.of(dir, Map.of("npm-local", "npm", "bower-local", "bower",
                "generic-local", "generic"), Map.of("admin", "password")), addons.gate());
    }

    @AfterAll
    static void stop() throws Exception {
        // Shuts down in the reverse order of start: first the server, then the add-on host whose
        // gate it uses.
        server.stop();
        addons.close();
    }

    static HttpResponse<String> send(String method, String path) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.port() + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:password".getBytes()));
        // Each request carries the one-byte body "a", even a GET, so a PUT deploys a file holding
        // just that byte.
        return HTTP.send(request.method(method, HttpRequest.BodyPublishers.ofString("a")).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void npmRepositoriesAreRefusedOthersGoOn() throws Exception {
        // The conan path still names npm-local, so the test expects the refusal to follow the
        // repository, not the API.
        for (String[] call : new String[][]{{"PUT", "/npm-local/a.txt"}, {"GET", "/api/npm/npm-local/left-pad"},
                {"GET", "/api/conan/npm-local/v1/ping"}}) {
            HttpResponse<String> response = send(call[0], call[1]);
            assertEquals(403, response.statusCode(), call[1]);
            assertEquals("No license installed!", response.body().trim(), call[1]);
        }
        assertEquals(201, send("PUT", "/generic-local/a.txt").statusCode());
        assertEquals(201, send("PUT", "/bower-local/a.txt").statusCode());
    }
}

package org.jalrenor.repomd.vagrant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.host.HostServer;
import org.talleto.host.HostSettings;

/** The vagrant box catalogue from the started server, for boxes deployed with their attributes. */
class VagrantServerTest {
    static final HttpClient HTTP = HttpClient.newHttpClient();
    @TempDir
    static Path dir;
    static HostServer server;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        server = HostServer.start(HostSettings.of(dir, Map.of("vagrant-local", "vagrant"), Map.of("admin", "password")),
                type -> null);
        base = "http://127.0.0.1:" + server.port();
        deploy("boxes/mybox-1.0.0-vb.box;box_name=mybox;box_version=1.0.0;box_provider=virtualbox", "box one");
        deploy("boxes/mybox-1.1.0-vm.box;box_name=mybox;box_version=1.1.0;box_provider=vmware_desktop", "box two");
        // no box attributes: not part of any catalogue
        deploy("boxes/other.box", "box three");
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    static void deploy(String path, String content) throws Exception {
        assertEquals(201, send(HttpRequest.newBuilder(URI.create(base + "/vagrant-local/" + path))
                .PUT(HttpRequest.BodyPublishers.ofString(content)), "admin:password").statusCode());
    }

    static HttpResponse<String> send(HttpRequest.Builder request, String credentials) throws Exception {
        if (credentials != null) {
            request.header("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> get(String path, String credentials) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base + "/api/vagrant/vagrant-local/" + path)), credentials);
    }

    @Test
    void catalogueListsEveryVersionAndProviderWithItsDownloadUrl() throws Exception {
        HttpResponse<String> response = get("mybox", null);
        assertEquals(200, response.statusCode());
        JsonNode box = new ObjectMapper().readTree(response.body());
        assertEquals("mybox", box.get("name").getTextValue());
        assertEquals(2, box.get("versions").size());
        for (JsonNode version : box.get("versions")) {
            JsonNode provider = version.get("providers").get(0);
            String expected = version.get("version").getTextValue().equals("1.0.0") ? "virtualbox" : "vmware_desktop";
            assertEquals(expected, provider.get("name").getTextValue());
            HttpResponse<String> download = send(HttpRequest.newBuilder(URI.create(provider.get("url").getTextValue())), null);
            assertEquals(expected.equals("virtualbox") ? "box one" : "box two", download.body());
        }

        JsonNode filtered = new ObjectMapper().readTree(get("mybox?properties=box_provider=vmware_desktop",
                "admin:password").body());
        assertEquals(1, filtered.get("versions").size());
        assertEquals("1.1.0", filtered.get("versions").get(0).get("version").getTextValue());
    }

    @Test
    void headTellsWhetherTheBoxExists() throws Exception {
        HttpResponse<String> found = send(HttpRequest.newBuilder(URI.create(base + "/api/vagrant/vagrant-local/mybox"))
                .method("HEAD", HttpRequest.BodyPublishers.noBody()), null);
        assertEquals(200, found.statusCode());
        assertTrue(found.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));
        assertEquals(404, send(HttpRequest.newBuilder(URI.create(base + "/api/vagrant/vagrant-local/nobox"))
                .method("HEAD", HttpRequest.BodyPublishers.noBody()), null).statusCode());
    }

    @Test
    void rootAnswersEmpty() throws Exception {
        HttpResponse<String> root = get("", "admin:password");
        assertEquals(200, root.statusCode());
        assertEquals("", root.body());
    }
}

/*
 * Runs the NuGet API of a host server end to end over HTTP. One server in a temporary directory
 * holds a single nuget repository, nuget-local, and one user. start pushes three Foo versions
 * through the push endpoint and deploys Bar by plain PUT into a subfolder. The tests then read the
 * indexed attributes, the push and delete answers, downloads and the OData v2 feeds. All tests
 * share these packages and may run in any order. Tests that add packages therefore use other ids,
 * and re-pushing Foo 1.2.0 must not add a second entry, or the counts of three Foo versions would
 * fail.
 */
package org.jalrenor.repomd.nuget;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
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
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.host.HostServer;
import org.talleto.host.HostSettings;

/** NuGet from the started server without the licence gate: push, index, download, delete and the v2 feeds. */
class NuGetServerTest {
    /**
     * One client is shared by all requests; it sends no credentials unless a request sets the
     * header.
     */
    static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * A Basic header for the user set up in start; call adds it, get does not.
     */
    static final String AUTH = "Basic " + Base64.getEncoder().encodeToString("admin:password".getBytes());
    @TempDir
    static Path dir;
    static HostServer server;
    /**
     * host is the server root; nuget is the API root of the repository, under /api/nuget/.
     */
    static String host, nuget;
    /**
     * The pushed bytes are kept so that downloads can be compared with them byte for byte.
     */
    static byte[] foo120, bar;

    @BeforeAll
    static void start() throws Exception {
        server = HostServer.start(HostSettings.of(dir, Map.of("nuget-local", "nuget"), Map.of("admin", "password")),
                type -> null);
        host = "http://127.0.0.1:" + server.port();
        // The feed's xml:base and content src values are expected to equal this URL plus a slash.
        nuget = host + "/api/nuget/nuget-local";
        foo120 = nupkg("Foo", "1.2.0");
        // Foo gets 1.0.0, 1.2.0 and 2.0.0-beta. The latest release is then 1.2.0 and the absolute
        // latest, prerelease included, is 2.0.0-beta. Search and GetUpdates rely on this split.
        for (byte[] pkg : List.of(nupkg("Foo", "1.0.0"), foo120, nupkg("Foo", "2.0.0-beta"))) {
            assertEquals(201, push(pkg).statusCode());
        }
        bar = nupkg("Bar", "1.0.0");
        // Bar comes by generic deploy into a/b rather than by push, so the tests also cover
        // packages indexed below the repository root.
        assertEquals(201, call("PUT", host + "/nuget-local/a/b/Bar.1.0.0.nupkg", bar, "application/octet-stream").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /** The package of the gap list: one dependency group with a dependency, an empty one, a framework assembly. */
    static byte[] nupkg(String id, String version) throws Exception {
        // Id and version are spliced into the XML unescaped, so callers pass plain values. The
        // dependency and framework data match the attribute strings expected in
        // aStoredPackageIsIndexedFromItsNuspec.
        return zip(id + ".nuspec", "<?xml version=\"1.0\"?><package xmlns=\"http://schemas.microsoft.com/packaging/2013/05/nuspec.xsd\">"
                + "<metadata><id>" + id + "</id><version>" + version + "</version><authors>A</authors><description>d</description>"
                + "<license type=\"expression\">MIT</license><dependencies><group targetFramework=\"net45\">"
                + "<dependency id=\"Newtonsoft.Json\" version=\"[9.0.1, )\"/></group><group targetFramework=\"netstandard2.0\"/>"
                + "</dependencies><frameworkAssemblies><frameworkAssembly assemblyName=\"System.Xml\" targetFramework=\"net40\"/>"
                + "</frameworkAssemblies></metadata></package>");
    }

    /**
     * Builds a one-file zip with the content as UTF-8, plus an empty second entry.
     */
    static byte[] zip(String name, String content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
            // This entry gets no bytes; closing the stream at the end of the try block closes the
            // entry and writes the zip directory.
            zip.putNextEntry(new ZipEntry("lib/net45/a.dll"));
        }
        // Reading the bytes only after the try block matters, because before close the archive has
        // no central directory and is not a readable zip.
        return bytes.toByteArray();
    }

    static HttpResponse<String> push(byte[] pkg) throws Exception {
        // The push endpoint expects the multipart field to be named package;
        // pushAnswersWhereThePackageWentAndNeedsThePackageField shows that another name gets 400.
        return push("package", pkg);
    }

    /** dotnet nuget push: PUT {nuget}/ with the package in a multipart field. */
    static HttpResponse<String> push(String field, byte[] pkg) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The multipart body is written by hand with CRLF line ends. The XyZ boundary here must
        // match the one in the Content-Type header passed below.
        body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"package.nupkg\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(pkg);
        // The closing delimiter is the boundary followed by two dashes.
        body.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
        return call("PUT", nuget + "/", body.toByteArray(), "multipart/form-data; boundary=XyZ");
    }

    static HttpResponse<String> call(String method, String url, byte[] body, String type) throws Exception {
        // A null body becomes noBody, so DELETE requests carry no content.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Authorization", AUTH)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        // The header is sent only when a type is given; the Broken.1.0.nupkg upload goes without
        // one.
        if (type != null) {
            request.header("Content-Type", type);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> get(String pathAndQuery) throws Exception {
        // Requests are anonymous. Only spaces, apostrophes and pipes are percent-encoded;
        // URI.create would reject the space and the pipe in the OData queries. Characters such as
        // $, (, ), = and & stay as written.
        return HTTP.send(HttpRequest.newBuilder(URI.create(nuget + "/" + pathAndQuery.replace(" ", "%20")
                .replace("'", "%27").replace("|", "%7C"))).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The d:Version values of the entries, in feed order. */
    static List<String> versions(String pathAndQuery) throws Exception {
        HttpResponse<String> response = get(pathAndQuery);
        // The body is given as the failure message, so a server error shows its text.
        assertEquals(200, response.statusCode(), response.body());
        // A regex instead of an XML parser keeps entry order. It relies on the exact d:Version
        // element text.
        Matcher matcher = Pattern.compile("<d:Version>([^<]*)</d:Version>").matcher(response.body());
        return matcher.results().map(m -> m.group(1)).collect(Collectors.toList());
    }

    @Test
    void aStoredPackageIsIndexedFromItsNuspec() throws Exception {
        // A pushed package is stored at the repository root as Id.Version.nupkg, and its index
        // lives in the path's attributes.
        Map<String, List<String>> attributes = server.host().storage().attributes("nuget-local", "Foo.1.2.0.nupkg");
        assertEquals(List.of("Foo"), attributes.get("nuget.id"));
        assertEquals(List.of("1.2.0"), attributes.get("nuget.version"));
        assertEquals(List.of("A"), attributes.get("nuget.authors"));
        // Only the length of the digest is checked, not its value.
        assertEquals(88, attributes.get("nuget.digest").get(0).length());
        // Each dependency is stored as id:range:framework. The empty netstandard2.0 group becomes
        // "::netstandard2.0", with blank id and range, so empty groups survive indexing. A set is
        // compared because the stored order is not fixed.
        assertEquals(Set.of("Newtonsoft.Json:[9.0.1, ):net45", "::netstandard2.0"), Set.copyOf(attributes.get("nuget.dependency")));
        // Framework assemblies are stored as name:framework.
        assertEquals(List.of("System.Xml:net40"), attributes.get("nuget.frameworks"));
        // a zip without a nuspec is stored but not indexed, and the feed does not show it
        assertEquals(201, call("PUT", host + "/nuget-local/x/Broken.1.0.nupkg", zip("readme.txt", "x"), null).statusCode());
        // An empty attribute map means the upload was stored with nothing indexed.
        assertEquals(Map.of(), server.host().storage().attributes("nuget-local", "x/Broken.1.0.nupkg"));
    }

    @Test
    void pushAnswersWhereThePackageWentAndNeedsThePackageField() throws Exception {
        HttpResponse<String> response = push(foo120);
        assertEquals(201, response.statusCode());
        // The answer names the stored path relative to the repository root.
        assertEquals("Successfully published NuPkg to: Foo.1.2.0.nupkg", response.body());
        assertEquals(400, push("file", foo120).statusCode());
    }

    @Test
    void downloadGivesTheStoredBytesAlsoBelowTheRoot() throws Exception {
        // Download/{id}/{version} needs no credentials.
        HttpResponse<byte[]> root = HTTP.send(HttpRequest.newBuilder(URI.create(nuget + "/Download/Foo/1.2.0")).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertArrayEquals(foo120, root.body());
        HttpResponse<byte[]> below = HTTP.send(HttpRequest.newBuilder(URI.create(nuget + "/Download/Bar/1.0.0")).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        // Bar is found by id and version even though it sits under a/b, so the lookup is not
        // limited to the root path.
        assertArrayEquals(bar, below.body());
        // An unknown version gives 404 instead of an empty body.
        assertEquals(404, get("Download/Foo/9.9.9").statusCode());
    }

    /** nuget.exe reads the service document and $metadata before any feed, and calls the functions these name. */
    @Test
    void serviceDocumentAndMetadataNameThePackagesAndTheFunctions() throws Exception {
        // An empty path asks for the service document at the feed root.
        HttpResponse<String> service = get("");
        assertEquals(200, service.statusCode());
        // The xml:base is the absolute feed URL with a trailing slash; relative hrefs such as
        // Packages resolve against it.
        assertTrue(service.body().contains("xml:base=\"" + nuget + "/\""), service.body());
        assertTrue(service.body().contains("<collection href=\"Packages\">"), service.body());
        String metadata = get("$metadata").body();
        assertTrue(metadata.contains("<EntitySet Name=\"Packages\" EntityType=\"NuGetGallery.V2FeedPackage\">"), metadata);
        assertTrue(metadata.contains("<Property Name=\"IsLatestVersion\" Type=\"Edm.Boolean\""), metadata);
        for (String function : List.of("Search", "FindPackagesById", "GetUpdates")) {
            assertTrue(metadata.contains("<FunctionImport Name=\"" + function
                    + "\" ReturnType=\"Collection(NuGetGallery.V2FeedPackage)\" EntitySet=\"Packages\" m:HttpMethod=\"GET\">"), function);
        }
    }

    @Test
    void deleteRemovesAPackageOnceAndNotForAnonymous() throws Exception {
        // The package is pushed here so that deleting it does not change what other tests count.
        assertEquals(201, push(nupkg("Gone", "1.0.0")).statusCode());
        // Without an Authorization header the delete must fail with 401 and a Basic challenge.
        HttpResponse<String> anonymous = HTTP.send(HttpRequest.newBuilder(URI.create(nuget + "/Gone/1.0.0")).DELETE()
                .build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(401, anonymous.statusCode());
        assertEquals("Basic realm=\"repository\"", anonymous.headers().firstValue("WWW-Authenticate").orElse(null));
        HttpResponse<String> response = call("DELETE", nuget + "/Gone/1.0.0", null, null);
        assertEquals(200, response.statusCode());
        assertEquals("Successfully removed 'Gone.1.0.0.nupkg'", response.body());
        // A second delete of the same package gives 404, not a repeated success.
        assertEquals(404, call("DELETE", nuget + "/Gone/1.0.0", null, null).statusCode());
    }

    @Test
    void searchGivesTheLatestReleaseAsAtom() throws Exception {
        // With prerelease off and IsLatestVersion, only 1.2.0 qualifies: 2.0.0-beta is a
        // prerelease and 1.0.0 is not the latest.
        HttpResponse<String> response = get("Search()?searchTerm='foo'&includePrerelease=false&$filter=IsLatestVersion&$top=30");
        assertEquals(200, response.statusCode());
        assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("application/atom+xml"));
        assertEquals("2.0", response.headers().firstValue("DataServiceVersion").orElse(null));
        String body = response.body();
        assertTrue(body.contains("<feed xml:base=\"" + nuget + "/\""), body);
        assertTrue(body.contains("<content type=\"application/zip\" src=\"" + nuget + "/Download/Foo/1.2.0\"/>"), body);
        assertTrue(body.contains("<d:IsLatestVersion m:type=\"Edm.Boolean\">true</d:IsLatestVersion>"), body);
        assertTrue(body.contains("<title type=\"text\">Foo</title><summary type=\"text\">d</summary>"), body);
        // Splitting on "<entry>" and subtracting one counts the entries; one entry gives two
        // parts.
        assertEquals(1, body.split("<entry>").length - 1);
        // $count answers with the bare number as the body.
        assertEquals("1", get("Search()/$count?searchTerm='foo'&includePrerelease=false&$filter=IsLatestVersion").body());
        // The search term matches regardless of case. With prereleases on, IsAbsoluteLatestVersion
        // picks 2.0.0-beta, because major 2 beats 1.2.0 before any prerelease rule applies.
        assertEquals(List.of("2.0.0-beta"), versions("Search()?searchTerm='FOO'&includePrerelease=true&$filter=IsAbsoluteLatestVersion"));
        assertEquals(List.of(), versions("Search()?searchTerm='nothing'"));
    }

    @Test
    void findPackagesByIdListsEveryVersionIgnoringCase() throws Exception {
        // The id matches regardless of case. $orderby=Version sorts ascending, so the prerelease
        // 2.0.0-beta comes last because of its higher major.
        assertEquals(List.of("1.0.0", "1.2.0", "2.0.0-beta"), versions("FindPackagesById()?id='foo'&$orderby=Version"));
        assertEquals("3", get("FindPackagesById()/$count?id='FOO'").body());
        assertEquals(List.of(), versions("FindPackagesById()?id='unknown'"));
    }

    @Test
    void packageEntryIsARootEntryOr404() throws Exception {
        // A single package is addressed by key and returned as a root entry that carries its own
        // xml:base and the Atom namespace.
        HttpResponse<String> response = get("Packages(Id='Foo',Version='1.2.0')");
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("<entry xml:base=\"" + nuget + "/\" xmlns=\"http://www.w3.org/2005/Atom\""),
                response.body());
        assertEquals(404, get("Packages(Id='Foo',Version='3.0.0')").statusCode());
    }

    @Test
    void packagesRunsTheODataQuery() throws Exception {
        // tolower(Id) lets the filter match Foo, and desc reverses the version order.
        assertEquals(List.of("2.0.0-beta", "1.2.0", "1.0.0"),
                versions("Packages()?$filter=tolower(Id) eq 'foo'&$orderby=Version desc"));
        // Packages without parentheses is accepted too, and it finds Bar below the root.
        assertEquals(List.of("1.0.0"), versions("Packages?$filter=Id eq 'Bar'"));
        assertEquals("3", get("Packages()/$count?$filter=Id eq 'Foo'").body());
        // Of the three Foo versions only 1.2.0 is the latest release, so the count is 1.
        assertEquals("1", get("Packages/$count?$filter=IsLatestVersion and Id eq 'Foo'").body());
        // A filter that cannot be parsed answers 404.
        assertEquals(404, get("Packages()?$filter=Id eq").statusCode());
    }

    @Test
    void getUpdatesGivesOnlyTheNewestAboveTheGivenVersion() throws Exception {
        // The pipe-separated ids and versions pair by position: Foo from 1.0.0 and Bar from 1.0.0.
        // Bar has nothing newer, so every result is a Foo version.
        String query = "GetUpdates()?packageIds='Foo|Bar'&versions='1.0.0|1.0.0'&includePrerelease=";
        // Without prereleases the newest Foo above 1.0.0 is 1.2.0.
        assertEquals(List.of("1.2.0"), versions(query + "false&includeAllVersions=false"));
        // With prereleases, only the newest, 2.0.0-beta, is returned while includeAllVersions is
        // false.
        assertEquals(List.of("2.0.0-beta"), versions(query + "true&includeAllVersions=false"));
        // With includeAllVersions, both 1.2.0 and 2.0.0-beta lie above 1.0.0, which makes 2.
        assertEquals("2", get("GetUpdates()/$count?packageIds='Foo'&versions='1.0.0'&includePrerelease=true&includeAllVersions=true").body());
    }
}

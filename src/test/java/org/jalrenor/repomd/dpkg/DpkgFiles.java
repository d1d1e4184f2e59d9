/*
 * Builds dpkg-style test inputs in memory and sends raw-byte HTTP requests to a local server.
 * members makes the three package members: the text "2.0\n", a control tarball holding ./control,
 * and an empty data tarball. deb and debXz pack them into an ar archive with gzip or xz member
 * names, and ipkTgz packs them into a gzip tar with ./ paths. call attaches admin credentials to
 * every request except GET, and names reads the Package: values back out of an index.
 */
package org.jalrenor.repomd.dpkg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.ar.ArArchiveEntry;
import org.apache.commons.compress.archivers.ar.ArArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;

/**
 * Test inputs made in code: .deb / .ipk packages, HTTP calls.
 */
public class DpkgFiles {

    static final HttpClient CLIENT = HttpClient.newHttpClient();
    static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:password".getBytes());

    /**
     * A control stanza with a version-constrained Depends, a non-ASCII Maintainer that needs UTF-8
     * encoding, and a Description continuation line that starts with a space.
     */
    public static String control(String name, String version, String arch) {
        return "Package: " + name + "\nVersion: " + version + "\nArchitecture: " + arch
                + "\nMaintainer: Jörg T <t@e.com>\nDepends: libc6 (>= 2.3), bash\nDescription: x\n y\n";
    }

    /**
     * names and contents are parallel arrays, and contents must be at least as long as names. Each
     * entry's size is set before putArchiveEntry.
     */
    private static byte[] tar(boolean xz, String[] names, byte[]... contents) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(xz ? new XZCompressorOutputStream(out)
                : new GzipCompressorOutputStream(out))) {
            for (int i = 0; i < names.length; i++) {
                TarArchiveEntry entry = new TarArchiveEntry(names[i]);
                entry.setSize(contents[i].length);
                tar.putArchiveEntry(entry);
                tar.write(contents[i]);
                tar.closeArchiveEntry();
            }
        }
        // Reads the bytes only after try-with-resources has closed the tar and its compressor,
        // which writes the end of the stream; read earlier, the archive would be cut short.
        return out.toByteArray();
    }

    private static byte[][] members(boolean xz, String control) throws IOException {
        // The member order is debian-binary, control, data; the data tarball is built with zero
        // entries.
        return new byte[][]{"2.0\n".getBytes(), tar(xz, new String[]{"./control"}, control.getBytes(StandardCharsets.UTF_8)),
                tar(xz, new String[0])};
    }

    /** A .deb (or ar .ipk) with a gzip control member. */
    public static byte[] deb(String control) throws IOException {
        return ar(new String[]{"debian-binary", "control.tar.gz", "data.tar.gz"}, members(false, control));
    }

    /** A .deb as dpkg-deb builds it by default: xz control and data members. */
    public static byte[] debXz(String control) throws IOException {
        return ar(new String[]{"debian-binary", "control.tar.xz", "data.tar.xz"}, members(true, control));
    }

    /** An ar archive of the given members. */
    public static byte[] ar(String[] names, byte[]... contents) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ArArchiveOutputStream ar = new ArArchiveOutputStream(out)) {
            for (int i = 0; i < names.length; i++) {
                // An ar entry needs its length up front, so each content array has to be complete
                // before it is written.
                ar.putArchiveEntry(new ArArchiveEntry(names[i], contents[i].length));
                ar.write(contents[i]);
                ar.closeArchiveEntry();
            }
        }
        return out.toByteArray();
    }

    /** An OpenWrt-style .ipk: a gzip'd tar. */
    public static byte[] ipkTgz(String control) throws IOException {
        // Uses the same three members as deb, with ./-prefixed names inside a gzip tar instead of
        // an ar archive.
        return tar(false, new String[]{"./debian-binary", "./control.tar.gz", "./data.tar.gz"}, members(false, control));
    }

    public static HttpResponse<byte[]> call(int port, String method, String path, byte[] body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        // Only non-GET requests carry credentials, so every read is sent anonymously.
        if (!"GET".equals(method)) {
            request.header("Authorization", ADMIN);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /** The Package: names of an index, in file order. */
    public static List<String> names(byte[] packages) {
        // (?m) makes ^ and $ match at each line, so every "Package: x" line yields x, in file
        // order.
        Matcher matcher = Pattern.compile("(?m)^Package: (.*)$").matcher(new String(packages, StandardCharsets.UTF_8));
        return matcher.results().map(result -> result.group(1)).toList();
    }
}

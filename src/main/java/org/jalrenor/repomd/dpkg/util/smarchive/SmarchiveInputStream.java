/*
 * Picks a reader for a package's outer archive by peeking at its leading bytes without consuming
 * them. The input is wrapped in a BufferedInputStream, up to 512 bytes are read under mark/reset,
 * and the checks run in a fixed order: ar magic, then gzip magic, then a tar header. The returned
 * reader reads from that buffered stream.
 */
package org.jalrenor.repomd.dpkg.util.smarchive;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ar.ArArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/**
 * Opens the outer container of a dpkg package by its first bytes: an ar archive (.deb, ar .ipk),
 * a gzip'd tar (OpenWrt .ipk) or a plain tar; anything else throws.
 */
public class SmarchiveInputStream {

    private static final byte[] AR_MAGIC = "!<arch>\n".getBytes(StandardCharsets.US_ASCII);
    private static final int TAR_HEADER = 512;

    private SmarchiveInputStream() {
    }

    public static ArchiveInputStream<? extends ArchiveEntry> realize(InputStream in) throws IOException {
        BufferedInputStream buffered = new BufferedInputStream(in);
        // The mark limit equals the number of bytes read, so reset stays valid. Short input makes
        // readNBytes return fewer bytes, hence the length checks below.
        buffered.mark(TAR_HEADER);
        byte[] head = buffered.readNBytes(TAR_HEADER);
        buffered.reset();
        if (head.length >= AR_MAGIC.length && Arrays.equals(Arrays.copyOf(head, AR_MAGIC.length), AR_MAGIC)) {
            return new ArArchiveInputStream(buffered);
        }
        // 0x1f 0x8b is the gzip magic. Gzip content is taken to be a tar without looking inside
        // it.
        if (head.length >= 2 && (head[0] & 0xff) == 0x1f && (head[1] & 0xff) == 0x8b) {
            return new TarArchiveInputStream(new GzipCompressorInputStream(buffered));
        }
        // This test runs last, after the ar and gzip checks have failed; commons-compress then
        // judges whether the peeked bytes form a tar header.
        if (TarArchiveInputStream.matches(head, head.length)) {
            return new TarArchiveInputStream(buffered);
        }
        throw new IOException("Not an ar, tar or gzip'd tar archive");
    }
}

package org.talleto.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import org.apache.commons.codec.digest.DigestUtils;
import org.jalrenor.repomd.Artifact;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server stand-in: an artifact backed by a stored file. Checksums, length and date are read from
 * the file when asked; path and name need no file, so a Delete event can be built before removal.
 */
public class FileArtifact extends Artifact {

    private static final Logger log = LoggerFactory.getLogger(FileArtifact.class);

    private final String repoId;
    private final String path;
    private final Path file;

    public FileArtifact(String repoId, String path, Path file) {
        this.repoId = repoId;
        this.path = path;
        this.file = file;
    }

    private String digest(String algorithm) {
        try (InputStream in = Files.newInputStream(file)) {
            return new DigestUtils(algorithm).digestAsHex(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String getMd5() {
        return digest("MD5");
    }

    @Override
    public String getSha1() {
        return digest("SHA-1");
    }

    @Override
    public String getSha256() {
        return digest("SHA-256");
    }

    @Override
    public long getLength() {
        try {
            return Files.size(file);
        } catch (IOException e) {
            log.warn("Cannot read the size of {}: {}", path, e.getMessage());
            return 0;
        }
    }

    @Override
    public long getLastModified() {
        try {
            return Files.getLastModifiedTime(file).toMillis();
        } catch (IOException e) {
            log.warn("Cannot read the time of {}: {}", path, e.getMessage());
            return 0;
        }
    }

    @Override
    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Override
    public String getRepoId() {
        return repoId;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FileArtifact && repoId.equals(((FileArtifact) other).repoId)
                && path.equals(((FileArtifact) other).path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(repoId, path);
    }

    @Override
    public String toString() {
        return repoId + ":" + path;
    }
}

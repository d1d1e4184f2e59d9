package org.talleto.host;

import com.google.common.collect.Multimap;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import javax.ws.rs.core.Response;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.DirectoryItem;
import org.jalrenor.repomd.DownloadContext;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.UploadContext;

/**
 * Server stand-in: one repository of the storage as a user's work sees it. Writes need the user's
 * write right or system mode; uploads and deletes run the format's triggers before they return.
 */
public class RepoView<C extends HostWorkContext> implements Repo<C> {

    private final C context;
    private final Storage storage;
    private final String repoKey;

    public RepoView(C context) {
        this.context = context;
        this.storage = context.getStorage();
        this.repoKey = context.getRepoKey();
    }

    public Storage storage() {
        return storage;
    }

    public HostUser user() {
        return context.getUser();
    }

    @Override
    public String getId() {
        return repoKey;
    }

    @Override
    public C getWorkContext() {
        return context;
    }

    /** Runs work under the repository's lock, so index runs of one repository never overlap. */
    public <T> T locked(Supplier<T> work) {
        ReentrantLock lock = storage.lock(repoKey);
        lock.lock();
        try {
            return work.get();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Artifact artifact(String path) {
        return storage.artifact(repoKey, path);
    }

    @Override
    public Artifact artifact(String path, Multimap<String, ?> properties) {
        if (properties != null && exists(path)) {
            properties.keySet().forEach(key -> storage.setAttribute(repoKey, path, key, properties.get(key)));
        }
        return artifact(path);
    }

    @Override
    public Iterable<DirectoryItem> children(String path) {
        List<Path> children = storage.children(repoKey, path);
        if (children == null) {
            return null;
        }
        List<DirectoryItem> items = new ArrayList<>();
        for (Path child : children) {
            String childPath = storage.pathOf(repoKey, child);
            if (Files.isDirectory(child)) {
                items.add(new DirectoryItem() {
                    public String getRepoId() {
                        return repoKey;
                    }

                    public String getPath() {
                        return childPath;
                    }

                    public boolean isFolder() {
                        return true;
                    }
                });
            } else {
                items.add(storage.artifactOf(repoKey, childPath));
            }
        }
        return items;
    }

    /** Every caller passes a folder and a file-name glob. */
    @Override
    public Iterable<Artifact> findArtifacts(String folder, String namePattern) {
        return new ArrayList<>(storage.findByName(repoKey, folder, namePattern));
    }

    @Override
    public Iterable<Artifact> findArtifacts(Map<String, String> properties) {
        return new ArrayList<>(storage.findByProperties(repoKey, properties, null));
    }

    @Override
    public Iterable<Artifact> findArtifacts(String path) {
        return new ArrayList<>(storage.files(repoKey, path));
    }

    @Override
    public InputStream read(String path) {
        return storage.read(repoKey, path);
    }

    @Override
    public void write(String path, InputStream input) {
        locked(() -> {
            storage.write(repoKey, path, input);
            storage.format(repoKey).afterWrite(this, Storage.normalize(path));
            return null;
        });
    }

    @Override
    public boolean delete(String path) {
        if (!canWrite(path) || !exists(path)) {
            return false;
        }
        String normalized = Storage.normalize(path);
        return locked(() -> {
            HostFormat format = storage.format(repoKey);
            Object before = format.beforeDelete(this, normalized);
            if (!storage.delete(repoKey, normalized)) {
                return false;
            }
            format.afterDelete(this, normalized, before);
            return true;
        });
    }

    @Override
    public Response download(DownloadContext downloadContext) {
        String path = downloadContext.getPath();
        Path file = storage.file(repoKey, path);
        if (!Files.isRegularFile(file)) {
            return Response.status(Response.Status.NOT_FOUND).entity("Not found: " + Storage.normalize(path))
                    .type("text/plain").build();
        }
        if (!canRead(path)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        Artifact artifact = artifact(path);
        String sha1 = artifact.getSha1();
        String ifNoneMatch = header(downloadContext.getRequestHeaders(), "If-None-Match");
        if (ifNoneMatch != null && ifNoneMatch.replace("\"", "").trim().equals(sha1)) {
            return Response.notModified().header("ETag", "\"" + sha1 + "\"").build();
        }
        String type = path.endsWith(".json") ? "application/json" : "application/octet-stream";
        Response.ResponseBuilder builder = Response.ok().type(type).header("Content-Length", artifact.getLength())
                .header("ETag", "\"" + sha1 + "\"").lastModified(new Date(artifact.getLastModified()));
        if (!"HEAD".equalsIgnoreCase(downloadContext.getMethod())) {
            builder.entity((javax.ws.rs.core.StreamingOutput) output -> Files.copy(file, output));
        }
        return builder.build();
    }

    static String header(Map<String, String> headers, String name) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    @Override
    public Response upload(UploadContext uploadContext) {
        String path = Storage.normalize(uploadContext.getPath());
        if (!canWrite(path)) {
            return Response.status(Response.Status.FORBIDDEN).entity("Not allowed to deploy to " + path)
                    .type("text/plain").build();
        }
        Map<String, String> headers = uploadContext.getRequestHeaders();
        return locked(() -> {
            Object replaced = storage.exists(repoKey, path) ? storage.format(repoKey).beforeStore(this, path) : null;
            if ("true".equalsIgnoreCase(header(headers, "X-Checksum-Deploy"))) {
                String sha1 = header(headers, "X-Checksum-Sha1");
                FileArtifact same = sha1 == null ? null : storage.files(repoKey, "").stream()
                        .filter(file -> file.getSha1().equalsIgnoreCase(sha1.trim())).findFirst().orElse(null);
                if (same == null) {
                    return Response.status(Response.Status.NOT_FOUND)
                            .entity("Checksum deploy failed: no file with SHA-1 " + sha1).type("text/plain").build();
                }
                storage.write(repoKey, path, storage.read(repoKey, same.getPath()));
            } else if (!storage.write(repoKey, path, uploadContext.getContent(), uploadContext.getMd5())) {
                return Response.status(Response.Status.BAD_REQUEST).entity("MD5 checksum mismatch: expected "
                        + uploadContext.getMd5()).type("text/plain").build();
            }
            storage.clearAttributes(repoKey, path);
            uploadContext.getAttributes().keySet().forEach(
                    key -> storage.setAttribute(repoKey, path, key, uploadContext.getAttributes().get(key)));
            storage.format(repoKey).afterStore(this, path, replaced);
            return Response.status(Response.Status.CREATED).build();
        });
    }

    @Override
    public boolean copy(String pathFrom, String pathTo) {
        return canWrite(pathTo) && storage.copy(repoKey, pathFrom, pathTo, false);
    }

    @Override
    public boolean move(String pathFrom, String pathTo) {
        return canWrite(pathTo) && canWrite(pathFrom) && storage.copy(repoKey, pathFrom, pathTo, true);
    }

    @Override
    public Object getAttribute(String path, String attribute) {
        return storage.attribute(repoKey, path, attribute);
    }

    @Override
    public Set<?> getAttributes(String path, String key) {
        return new LinkedHashSet<>(storage.attributes(repoKey, path).getOrDefault(key, List.of()));
    }

    @Override
    public void setAttribute(String path, String key, Object value) {
        storage.setAttribute(repoKey, path, key, value == null ? List.of() : List.of(value));
    }

    @Override
    public void setAttributes(String path, String key, Object... values) {
        storage.setAttribute(repoKey, path, key, values == null ? List.of() : Arrays.asList(values));
    }

    @Override
    public void setAttributes(String path, Map<String, String> attributes) {
        attributes.forEach((key, value) -> setAttribute(path, key, value));
    }

    @Override
    public boolean exists(String path) {
        return storage.exists(repoKey, path);
    }

    /** Everyone may read. */
    @Override
    public boolean canRead(String path) {
        return true;
    }

    @Override
    public boolean canWrite(String path) {
        return context.isSystem() || context.getUser().canWrite();
    }
}

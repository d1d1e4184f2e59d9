package org.talleto.host.conan;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jakarta.ws.rs.core.Response;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.DirectoryItem;
import org.jalrenor.repomd.DownloadContext;
import org.jalrenor.repomd.UploadContext;
import org.jalrenor.repomd.v2.RepoAttributeHandler;
import org.jalrenor.repomd.v2.RepoFinder;
import org.jalrenor.repomd.v2.RepoPermissionHandler;
import org.jalrenor.repomd.v2.RepoService;
import org.talleto.host.RepoView;
import org.talleto.host.Storage;

/**
 * Server stand-in: the key-addressed storage conan works on, over one repository view (its user
 * and its context's system mode). The javax answers of the view are handed on as jakarta ones.
 */
public class ConanRepoService implements RepoService, RepoFinder, RepoAttributeHandler, RepoPermissionHandler {

    private final RepoView<?> view;

    public ConanRepoService(RepoView<?> view) {
        this.view = view;
    }

    @Override
    public boolean exists(String repoKey, String path) {
        return view.exists(path);
    }

    @Override
    public Artifact artifact(String repoKey, String path) {
        return view.artifact(path);
    }

    @Override
    public InputStream read(String repoKey, String path) {
        return view.read(path);
    }

    @Override
    public void write(String repoKey, String path, InputStream content) {
        view.write(path, content);
    }

    @Override
    public boolean delete(String repoKey, String path) {
        return view.delete(path);
    }

    @Override
    public Response upload(UploadContext uploadContext) {
        return toJakarta(view.upload(uploadContext));
    }

    @Override
    public Response download(DownloadContext downloadContext) {
        return toJakarta(view.download(downloadContext));
    }

    private static Response toJakarta(javax.ws.rs.core.Response response) {
        Response.ResponseBuilder builder = Response.status(response.getStatus());
        response.getMetadata().forEach((name, values) -> values.forEach(value -> builder.header(name, value)));
        Object entity = response.getEntity();
        if (entity instanceof javax.ws.rs.core.StreamingOutput streamingOutput) {
            entity = (jakarta.ws.rs.core.StreamingOutput) streamingOutput::write;
        }
        return builder.entity(entity).build();
    }

    @Override
    public RepoPermissionHandler permissionHandler() {
        return this;
    }

    @Override
    public RepoAttributeHandler attributeHandler() {
        return this;
    }

    @Override
    public RepoFinder finder() {
        return this;
    }

    @Override
    public boolean canRead(String repoKey, String path) {
        return view.canRead(path);
    }

    @Override
    public boolean canWrite(String repoKey, String path) {
        return view.canWrite(path);
    }

    @Override
    public Object getAttribute(String repoKey, String path, String key) {
        return view.getAttribute(path, key);
    }

    @Override
    public void setAttributes(String repoKey, String path, Map<String, String> attributes) {
        view.setAttributes(path, attributes);
    }

    @Override
    public Iterable<Artifact> findArtifacts(String repoKey, String path, String namePattern) {
        return view.findArtifacts(path, namePattern);
    }

    /**
     * A search without a query (empty map) finds only files carrying conan.package.name.
     */
    @Override
    public Iterable<Artifact> findArtifactsWithProperties(String repoKey, Map<String, String> properties, String path) {
        Map<String, String> query = properties.isEmpty() ? Map.of("conan.package.name", "*") : properties;
        return new ArrayList<>(view.storage().findByProperties(view.getId(), query, path));
    }

    @Override
    public Iterable<Artifact> findReadableChildrenFiles(String repoKey, String path) {
        List<Artifact> files = new ArrayList<>();
        Iterable<DirectoryItem> children = view.children(path);
        if (children != null) {
            children.forEach(child -> {
                if (child instanceof Artifact && view.canRead(((Artifact) child).getPath())) {
                    files.add((Artifact) child);
                }
            });
        }
        return files;
    }

    /**
     * Full paths of the existing folders matching the pattern, '*' standing for one path element.
     */
    @Override
    public List<String> findChildFoldersNames(String repoKey, String pathPattern) {
        Storage storage = view.storage();
        List<String> folders = List.of("");
        for (String element : Storage.normalize(pathPattern).split("/")) {
            List<String> next = new ArrayList<>();
            for (String folder : folders) {
                if ("*".equals(element)) {
                    List<Path> children = storage.children(view.getId(), folder);
                    if (children != null) {
                        children.stream().filter(Files::isDirectory)
                                .forEach(child -> next.add(storage.pathOf(view.getId(), child)));
                    }
                } else {
                    String candidate = folder.isEmpty() ? element : folder + "/" + element;
                    if (Files.isDirectory(storage.file(view.getId(), candidate))) {
                        next.add(candidate);
                    }
                }
            }
            folders = next;
        }
        return folders;
    }
}

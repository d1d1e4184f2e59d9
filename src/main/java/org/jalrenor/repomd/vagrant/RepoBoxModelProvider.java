/*
 * Answers box lookups by asking the repository for files whose box_name attribute equals the
 * requested name and which match any extra filters. Each match adds one provider to a Box, under
 * that file's box_version attribute, with the provider taken from box_provider. head calls provide
 * and reports only whether any file matched.
 */
package org.jalrenor.repomd.vagrant;

import com.google.common.collect.Maps;

import java.util.Map;

import javax.ws.rs.core.Response;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.vagrant.model.Box;
import org.jalrenor.repomd.vagrant.model.BoxProvider;
import org.jalrenor.repomd.vagrant.rest.BoxHeadHandler;
import org.jalrenor.repomd.vagrant.util.VagrantUtils;

/**
 * Builds a box catalogue from the box files of a repository that carry the box_name, box_version
 * and box_provider attributes; providers download from downloadBaseUrl + the file's path.
 */
public class RepoBoxModelProvider implements BoxModelProvider, BoxHeadHandler {

    private final Repo<?> repo;
    private final String downloadBaseUrl;

    public RepoBoxModelProvider(Repo<?> repo, String downloadBaseUrl) {
        this.repo = repo;
        this.downloadBaseUrl = downloadBaseUrl;
    }

    /**
     * properties are extra attribute filters, "key=value;key2=value2"; null when absent.
     */
    @Override
    public Box provide(String boxName, String properties) {
        Map<String, String> search = Maps.newHashMap();
        if (properties != null) {
            // Example: "arch=x64; os = linux" gives {arch=x64, os=linux}. Pairs without '=' or
            // with a blank key are dropped, and the limit of 2 keeps any later '=' inside the
            // value.
            for (String pair : properties.split(";")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2 && !keyValue[0].trim().isEmpty()) {
                    search.put(keyValue[0].trim(), keyValue[1].trim());
                }
            }
        }
        // Put after the filters, so a box_name given in properties is overridden.
        search.put(VagrantUtils.BOX_NAME, boxName);
        // Stays null when no file matches; head turns that into 404.
        Box box = null;
        for (Artifact artifact : repo.findArtifacts(search)) {
            if (box == null) {
                box = new Box(boxName);
            }
            String version = (String) repo.getAttribute(artifact.getPath(), VagrantUtils.BOX_VERSION);
            String provider = (String) repo.getAttribute(artifact.getPath(), VagrantUtils.BOX_PROVIDER);
            // The download URL is downloadBaseUrl followed directly by the file's path, with no
            // separator added between them.
            box.getOrCreateVersion(version).addProvider(new BoxProvider(provider, downloadBaseUrl + artifact.getPath()));
        }
        return box;
    }

    @Override
    public Response head(String boxName, String properties) {
        return provide(boxName, properties) != null ? Response.ok().build()
                : Response.status(Response.Status.NOT_FOUND).build();
    }
}

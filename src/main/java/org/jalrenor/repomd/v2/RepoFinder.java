package org.jalrenor.repomd.v2;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.jalrenor.repomd.Artifact;

public interface RepoFinder {

    /**
     * Files under path, at any depth, whose name matches the glob namePattern.
     */
    Iterable<Artifact> findArtifacts(String repoKey, String path, String namePattern);

    /**
     * Files carrying every given property; '*' and '%' in a value match any run.
     */
    Iterable<Artifact> findArtifactsWithProperties(String repoKey, Map<String, String> properties, @Nullable String path);

    Iterable<Artifact> findReadableChildrenFiles(String repoKey, String path);

    /**
     * Full paths of the existing folders matching pathPattern, where '*' stands for one path element.
     */
    List<String> findChildFoldersNames(String repoKey, String pathPattern);
}

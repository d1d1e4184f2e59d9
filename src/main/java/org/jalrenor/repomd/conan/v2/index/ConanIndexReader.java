/*
 * Loads a ConanRevisionsList from a JSON index file in the context's repository. It returns null
 * instead of throwing when the file is missing or cannot be read or parsed.
 */
package org.jalrenor.repomd.conan.v2.index;

import jakarta.annotation.Nullable;

import java.io.InputStream;

import lombok.NonNull;

import org.jalrenor.common.ExceptionLogUtils;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.repomd.conan.v2.model.ConanRevisionsList;
import org.jalrenor.repomd.v2.RepoService;
import org.jalrenor.repomd.v2.RepoWorkContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConanIndexReader {

    private final static Logger log = LoggerFactory.getLogger(ConanIndexReader.class);

    private final RepoWorkContext context;
    private final RepoService repoService;

    public ConanIndexReader(@NonNull RepoWorkContext context, @NonNull RepoService repoService) {
        this.context = context;
        this.repoService = repoService;
    }

    @Nullable
    public ConanRevisionsList readFromIndexJson(String path) {
        // Checking existence first means a missing file returns null without opening a stream or
        // logging anything.
        if (repoService.exists(context.getRepoKey(), path)) {
            try (InputStream indexStream = repoService.read(context.getRepoKey(), path)) {
                return JsonUtils.getInstance().readValue(indexStream, ConanRevisionsList.class);
            } catch (Exception e) {
                String message = String.format("Metadata index read failed on Conan repository %s at %s",
                        context.getRepoKey(), path);
                ExceptionLogUtils.debugOrWarn(log, message, e);
            }
        }
        return null;
    }
}

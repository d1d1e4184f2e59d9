package org.talleto.host;

import java.util.List;

/**
 * Server stand-in: what one package format adds to the server (its REST mount, its work context
 * and what runs after a deploy or delete). Each format's part lives in stubs/ beside this file and
 * is listed in {@link HostFormats}.
 */
public interface HostFormat {

    /** The package type named in the settings (npm, bower, ...). */
    String type();

    /** Jersey 1 root resources, mounted under /api (javax side). */
    default List<Class<?>> restResources() {
        return List.of();
    }

    /** Jersey 3 resources, mounted under /api/conan (jakarta side). */
    default List<Class<?>> jakartaResources() {
        return List.of();
    }

    /** The format's work context for one request or trigger run. */
    default HostWorkContext newContext(Storage storage, String repoKey, HostUser user) {
        return new HostWorkContext(storage, repoKey, user);
    }

    /** Runs after a file was stored by an upload (generic PUT or Repo.upload), before the answer. */
    default void afterStore(RepoView<?> repo, String path) {
    }

    /** Runs before an upload replaces a stored file; the result goes to afterStore. */
    default Object beforeStore(RepoView<?> repo, String path) {
        return null;
    }

    /** afterStore, with what beforeStore gave for the file the upload replaced (else null). */
    default void afterStore(RepoView<?> repo, String path, Object replaced) {
        afterStore(repo, path);
    }

    /** Runs before a file or folder is deleted through Repo.delete; the result goes to afterDelete. */
    default Object beforeDelete(RepoView<?> repo, String path) {
        return null;
    }

    /** Runs after a successful Repo.delete. */
    default void afterDelete(RepoView<?> repo, String path, Object beforeDelete) {
    }

    /** Runs after every write (Repo.write, RepoService.write), e.g. conan's .timestamp rule. */
    default void afterWrite(RepoView<?> repo, String path) {
    }
}

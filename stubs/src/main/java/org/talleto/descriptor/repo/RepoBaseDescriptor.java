package org.talleto.descriptor.repo;

/**
 * Stand-in for a repository's configuration: its key and type.
 */
public class RepoBaseDescriptor {

    private final String key;
    private final RepoType type;

    public RepoBaseDescriptor(String key, RepoType type) {
        this.key = key;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public RepoType getType() {
        return type;
    }
}

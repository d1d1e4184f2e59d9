package org.jalrenor.repomd.conan.v2.index;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.IndexEvent;

/**
 * A Conan index event.
 */
@EqualsAndHashCode(callSuper = true)
@ToString
@Getter
public class ConanIndexEvent extends IndexEvent {
    /**
     * Set only by Index events. It is null for Add, Remove and ReindexCompleted.
     */
    private final String indexParentPath;

    /**
     * Package-private, so each nested event type fixes which of the two values it carries.
     */
    ConanIndexEvent(Artifact artifact, String indexParentPath) {
        super(artifact);
        this.indexParentPath = indexParentPath;
    }

    /**
     * An event informing the index handler that the full reindexing has been completed. No artifact is
     * expected as part of this event.
     */
    public static class ReindexCompleted extends ConanIndexEvent {
        public ReindexCompleted() {
            // Both artifact and parent path are null, so consumers must not dereference them for
            // this event.
            super(null, null);
        }
    }

    /**
     * An event informing that an artifact has been added or changed.
     */
    public static class Add extends ConanIndexEvent {
        public Add(Artifact artifact) {
            super(artifact, null);
        }
    }

    /**
     * An event informing that an artifact has been removed.
     */
    public static class Remove extends ConanIndexEvent {
        public Remove(Artifact artifact) {
            super(artifact, null);
        }
    }

    /**
     * An event sent to indexing context to trigger reindex of an index file.
     */
    public static class Index extends ConanIndexEvent {
        private final List<String> paths;

        public Index(String path, List<String> paths) {
            // The path becomes indexParentPath. The list is stored as given, without a copy.
            super(null, path);
            this.paths = paths;
        }

        public List<String> getPaths() {
            return paths;
        }
    }
}

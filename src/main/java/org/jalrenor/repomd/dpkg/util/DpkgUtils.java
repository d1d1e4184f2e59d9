package org.jalrenor.repomd.dpkg.util;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.dpkg.artifact.ArtifactWithPackageMetadata;
import org.jalrenor.repomd.dpkg.model.DpkgMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DpkgUtils {

    private static final Logger log = LoggerFactory.getLogger(DpkgUtils.class);

    /**
     * Converts an Iterable of {@link ArtifactWithPackageMetadata} into a sorted list of unique metadata entries
     *
     * @param ipks Iterable of {@link ArtifactWithPackageMetadata}
     * @return A sorted list of unique {@link DpkgMetadata}
     */
    public static List<DpkgMetadata> uniqueSortedMetadataListFromArtifacts(Iterable<ArtifactWithPackageMetadata> ipks) {
        // This is a lazy view, so getMetadata runs only when the set copies the entries.
        Iterable<DpkgMetadata> dirtyList = Iterables.transform(ipks, metadataFromArtifact());
        return uniqueSortedMetadataList(dirtyList);
    }

    /**
     * Creates a sorted list of unique metadata objects from the given iterable
     *
     * @param dirtyList An Iterable of {@link DpkgMetadata}, possibly containing duplicates
     * @return A sorted list of unique {@link DpkgMetadata}
     */
    public static List<DpkgMetadata> uniqueSortedMetadataList(Iterable<DpkgMetadata> dirtyList) {
        // ImmutableSet drops duplicates by equals/hashCode and keeps the first one seen. A null
        // element makes copyOf throw. Sorting then uses compareTo.
        List<DpkgMetadata> mds = Lists.newArrayList(ImmutableSet.copyOf(dirtyList));
        Collections.sort(mds);
        return mds;
    }

    public static Function<ArtifactWithPackageMetadata, DpkgMetadata> metadataFromArtifact() {
        return new Function<ArtifactWithPackageMetadata, DpkgMetadata>() {
            @Override
            public DpkgMetadata apply(ArtifactWithPackageMetadata artifactWithMetadata) {
                return artifactWithMetadata.getMetadata();
            }
        };
    }

    /**
     * Newlines go only between elements, so the file does not end with an extra blank line. A null
     * entry writes nothing but still gets its separator.
     */
    public static void writeMetadataIndexToTemp(Path tempFile, Iterable<DpkgMetadata> metadata) throws IOException {
        // FileWriter truncates an existing file; the index is written in UTF-8.
        try (FileWriter fileWriter = new FileWriter(tempFile.toFile(), StandardCharsets.UTF_8)) {

            for (final Iterator<DpkgMetadata> iterator = metadata.iterator(); iterator.hasNext(); ) {
                final DpkgMetadata entry = iterator.next();

                if (entry != null) {
                    log.debug("Writing metadata of file {} to temp file.", entry.artifactRelativePath);
                    writeMetadataEntry(fileWriter, entry);
                }
                if (iterator.hasNext()) {
                    fileWriter.write("\n");
                }
            }
        }
    }

    public static void writeMetadataEntry(OutputStreamWriter writer, DpkgMetadata metadata) throws IOException {
        log.trace("Writing repository metadata for artifact '{}'", metadata.artifactRelativePath);
        // Trimming removes surrounding blank lines so each stanza ends with exactly one newline. A
        // null control content throws NullPointerException.
        writer.write(metadata.controlFileContent.trim() + "\n");
        writer.flush();
    }

    public static Predicate<? super Artifact> onlyExistingArtifacts() {
        return new Predicate<Artifact>() {
            @Override
            public boolean apply(@Nullable Artifact artifact) {
                return artifact != null && fileExists(artifact);
            }
        };
    }

    /**
     * A zero-length artifact also counts as missing.
     */
    public static boolean fileExists(Artifact artifact) {
        try {
            return artifact.getLength() > 0;
        } catch (Exception e) {
            //an artifact whose length can't be read counts as missing
            return false;
        }
    }
}

package org.jalrenor.repomd.bower.model;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The tags and branches of a package, answered as a git ls-remote listing.
 */
public class GitRefs {
    private final SortedSet<String> tags = new TreeSet<>();
    private final SortedSet<String> branches = new TreeSet<>();

    public void addTags(Collection<String> tagNames) {
        tags.addAll(tagNames);
    }

    public Iterable<String> tagsRefsStrings() {
        return tags;
    }

    public Iterable<String> branchesRefsStrings() {
        return branches;
    }

    public boolean isEmpty() {
        return tags.isEmpty() && branches.isEmpty();
    }

    /**
     * One "<hash>\trefs/tags/<tag>" (or refs/heads/<branch>) line per ref; the hash is the SHA-1
     * of the ref name.
     */
    public InputStream constructOriginalRefsStream() {
        StringBuilder refs = new StringBuilder();
        for (String tag : tags) {
            refs.append(DigestUtils.sha1Hex(tag)).append("\trefs/tags/").append(tag).append('\n');
        }
        for (String branch : branches) {
            refs.append(DigestUtils.sha1Hex(branch)).append("\trefs/heads/").append(branch).append('\n');
        }
        return new ByteArrayInputStream(refs.toString().getBytes(StandardCharsets.UTF_8));
    }
}

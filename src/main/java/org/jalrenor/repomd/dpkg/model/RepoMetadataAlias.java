package org.jalrenor.repomd.dpkg.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation used to map between Debian repo metadata and OS metadata fields when the names
 * are different (when The case is different for example).
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RepoMetadataAlias {
    /**
     * The key used in the repository index, for example "MD5sum" for md5Digest. It is read at run
     * time.
     */
    String value();
}

/*
 * Collects an upload's data through chained methods that each return this, so calls can be strung
 * together. The repo key and path are fixed when it is built, while content, md5, headers and
 * attributes are filled in afterwards. The getters hand back the stored objects themselves.
 */
package org.jalrenor.repomd;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.SetMultimap;

import java.io.InputStream;
import java.util.Map;

/**
 * What an upload carries to the storage: path, content, an optional MD5 to check, request headers
 * and the attributes to set on the stored file.
 */
public class UploadContext {

    private final String repoKey;
    private final String path;
    private InputStream content;
    private String md5;
    private final Map<String, String> requestHeaders = Maps.newHashMap();
    /**
     * A set multimap keeps several values per key but collapses a repeated key/value pair into
     * one.
     */
    private final SetMultimap<String, String> attributes = HashMultimap.create();

    public UploadContext(String path) {
        // Without a repo key, getRepoKey returns null.
        this(null, path);
    }

    public UploadContext(String repoKey, String path) {
        this.repoKey = repoKey;
        this.path = path;
    }

    public UploadContext content(InputStream content) {
        this.content = content;
        return this;
    }

    public UploadContext setContent(InputStream content) {
        return content(content);
    }

    public UploadContext md5(String md5) {
        this.md5 = md5;
        return this;
    }

    /**
     * Entries with a null key or value are skipped.
     */
    public UploadContext attributes(Map<String, String> attributes) {
        // A null map adds nothing.
        if (attributes != null) {
            attributes.forEach((key, value) -> {
                if (key != null && value != null) {
                    this.attributes.put(key, value);
                }
            });
        }
        return this;
    }

    public UploadContext setAttributes(Multimap<String, String> attributes) {
        // The given pairs are added to the existing attributes, not swapped in for them.
        this.attributes.putAll(attributes);
        return this;
    }

    public UploadContext addRequestHeaders(Map<String, String> headers) {
        // A header already present is overwritten by the new value.
        requestHeaders.putAll(headers);
        return this;
    }

    public String getRepoKey() {
        return repoKey;
    }

    public String getPath() {
        return path;
    }

    public InputStream getContent() {
        return content;
    }

    public String getMd5() {
        return md5;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public SetMultimap<String, String> getAttributes() {
        return attributes;
    }
}

package org.jalrenor.repomd;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;

public class DownloadContext {
    private String path;
    private Map<String, String> requestHeaders = Maps.newHashMap();

    /**
     * Headers are copied into this context's own map when it is built.
     */
    public DownloadContext(String path, HttpHeaders httpHeaders) {
        this.path = path;
        headers(httpHeaders);
    }

    public DownloadContext path(String path) {
        this.path = path;
        return this;
    }

    /**
     * A null key or value is dropped silently, and a repeated key overwrites the earlier value.
     */
    public DownloadContext header(String key, String value) {
        if (key != null && value != null) {
            requestHeaders.put(key, value);
        }
        return this;
    }

    public String getPath() {
        return path;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    /**
     * A null HttpHeaders adds nothing.
     */
    public DownloadContext headers(HttpHeaders httpHeaders) {
        if (httpHeaders != null) {
            MultivaluedMap<String, String> multiMap = httpHeaders.getRequestHeaders();
            for (String key : multiMap.keySet()) {
                List<String> requestHeader = multiMap.get(key);
                // Only the first value of each header is kept, and headers with no values are
                // skipped.
                if (requestHeader.size() >= 1) {
                    header(key, requestHeader.get(0));
                }
            }
        }
        return this;
    }
}

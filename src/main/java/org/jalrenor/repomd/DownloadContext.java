package org.jalrenor.repomd;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;

public class DownloadContext {

    private String path;
    /**
     * Null from the javax constructor; a null method means GET.
     */
    private String method;
    private boolean skipStatsUpdate = false;
    /**
     * Headers are stored single-valued, and getRequestHeaders returns this same map, so callers'
     * edits change it.
     */
    private Map<String, String> requestHeaders = Maps.newHashMap();

    /**
     * Headers are copied into this context's own map when it is built.
     */
    public DownloadContext(String path, HttpHeaders httpHeaders) {
        this.path = path;
        headers(httpHeaders);
    }

    public DownloadContext(String repoKey, String path, String method, jakarta.ws.rs.core.HttpHeaders httpHeaders) {
        this.path = path;
        this.method = method;
        if (httpHeaders != null) {
            copyFirstValues(httpHeaders.getRequestHeaders());
        }
    }

    public DownloadContext path(String path) {
        this.path = path;
        return this;
    }

    /**
     * Null keys or values are ignored, and an existing key is overwritten.
     * A null key or value is dropped silently, and a repeated key overwrites the earlier value.
     */
    public DownloadContext header(String key, String value) {
        if (key != null && value != null) {
            requestHeaders.put(key, value);
        }
        return this;
    }

    public String getPath(){
        return path;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    /**
     * Only the first value of each header is kept. A null HttpHeaders leaves the map unchanged.
     * A null HttpHeaders adds nothing.
     */
    public DownloadContext headers(HttpHeaders httpHeaders) {
        if (httpHeaders != null) {
            copyFirstValues(httpHeaders.getRequestHeaders());
        }
        return this;
    }

    private void copyFirstValues(Map<String, List<String>> multiMap) {
        for (String key: multiMap.keySet()) {
            List<String> requestHeader = multiMap.get(key);
            // Only the first value of each header is kept, and headers with no values are
            // skipped.
            if (requestHeader.size() >= 1) {
                header(key, requestHeader.get(0));
            }
        }
    }

    public boolean isSkipStatsUpdate() {
        return skipStatsUpdate;
    }

    public void setSkipStatsUpdate(boolean skipStatsUpdate) {
        this.skipStatsUpdate = skipStatsUpdate;
    }
}

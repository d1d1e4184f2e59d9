package org.jalrenor.repomd;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;

public class DownloadContext {

    private String path;
    private boolean skipStatsUpdate = false;
    /**
     * Headers are stored single-valued, and getRequestHeaders returns this same map, so callers'
     * edits change it.
     */
    private Map<String, String> requestHeaders = Maps.newHashMap();

    public DownloadContext(String path, HttpHeaders httpHeaders) {
        this.path = path;
        headers(httpHeaders);
    }

    public DownloadContext path(String path) {
        this.path = path;
        return this;
    }

    /**
     * Null keys or values are ignored, and an existing key is overwritten.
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

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    /**
     * Only the first value of each header is kept. A null HttpHeaders leaves the map unchanged.
     */
    public DownloadContext headers(HttpHeaders httpHeaders) {
        if (httpHeaders != null) {
            MultivaluedMap<String, String> multiMap = httpHeaders.getRequestHeaders();
            for (String key: multiMap.keySet()) {
                List<String> requestHeader = multiMap.get(key);
                if (requestHeader.size() >= 1) {
                    header(key, requestHeader.get(0));
                }
            }
        }
        return this;
    }

    public boolean isSkipStatsUpdate() {
        return skipStatsUpdate;
    }

    public void setSkipStatsUpdate(boolean skipStatsUpdate) {
        this.skipStatsUpdate = skipStatsUpdate;
    }
}

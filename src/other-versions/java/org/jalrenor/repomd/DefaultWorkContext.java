/*
 * Holds what a repository operation works with: the owning repo, a context path, an opaque
 * subject, a temporary directory and a shared map. Everything except the map's contents is fixed
 * at construction.
 */
package org.jalrenor.repomd;

import com.google.common.collect.Maps;

import java.nio.file.Path;
import java.util.Map;

public class DefaultWorkContext<T extends MetadataCache> implements WorkContext {
	
	final Repo repo;	
    final String contextPath;
    final Object subject;
    /**
     * getContextMap returns this field itself, so callers add and read entries on this same map
     * rather than on a copy.
     */
    final Map<String, Object> contextMap = Maps.newHashMap();
    final Path tempDirectory;
    
	public DefaultWorkContext(final Repo repo, final String contextPath, final Object subject, final Path tempDirectory){
        this.repo = repo;
		this.contextPath = contextPath;
		this.subject = subject;
		this.tempDirectory = tempDirectory;
	}
	
    public String getContextPath() {
        return this.contextPath;
    }
    
    public Object getSubject() {
        return subject;
    }
    
    public Map<String, Object> getContextMap() {
        return this.contextMap;
    }
    
    public Path getTempDirectory(){
        return this.tempDirectory;
    }
    
    public void setSystem(){
        
    }
    
    public void unsetSystem(){
        
    }

    public Repo getRepo(){
        return repo;
    }
}

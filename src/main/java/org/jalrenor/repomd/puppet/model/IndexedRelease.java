/*
 * Extends a release with endorsement and module group fields, and can turn itself into a plain
 * Release by writing itself to JSON with Jackson and reading those bytes back as Release.
 */
package org.jalrenor.repomd.puppet.model;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;

public class IndexedRelease extends Release {
    private String endorsement;
    private String moduleGroup;

    public String getEndorsement() {
        return endorsement;
    }

    public void setEndorsement(String endorsement) {
        this.endorsement = endorsement;
    }

    public String getModuleGroup() {
        return moduleGroup;
    }

    public void setModuleGroup(String moduleGroup) {
        this.moduleGroup = moduleGroup;
    }

    /**
     * A new ObjectMapper is built on each call, and any IOException from writing or reading is
     * rethrown unchecked, with the slug and version in the message.
     */
    public Release toRelease(){
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            byte[] bytes = objectMapper.writeValueAsBytes(this);
            return objectMapper.readValue(bytes, Release.class);
        } catch (IOException e) {
            throw new RuntimeException("Failed to convert indexed release to release instance: "+ getSlug() + "-" + getVersion(), e);
        }
    }
}

package org.jalrenor.repomd.docker.model;

/**
 * PoJo class to hold promotion request data.
 *
 */
public class DockerPromotion {
    public String targetRepo;
    public String dockerRepository;
    /**
     * Blank tag means the whole docker repository is promoted.
     */
    public String tag;
    /**
     * True keeps the source; false moves it.
     */
    public boolean copy;
}

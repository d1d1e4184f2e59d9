package org.talleto.descriptor.repo;

/**
 * Stand-in for the scanner configuration (never present here).
 */
public interface XrayDescriptor {

    boolean isEnabled();
}

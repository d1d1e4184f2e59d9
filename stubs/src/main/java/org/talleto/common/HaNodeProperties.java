package org.talleto.common;

/**
 * Stand-in for a cluster node's properties.
 */
public class HaNodeProperties {

    private final boolean primary;

    public HaNodeProperties(boolean primary) {
        this.primary = primary;
    }

    public boolean isPrimary() {
        return primary;
    }
}

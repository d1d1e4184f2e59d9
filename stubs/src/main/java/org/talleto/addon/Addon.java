package org.talleto.addon;

/**
 * Stand-in for the server's add-on marker: one implementation of each add-on type is the default.
 */
public interface Addon {

    boolean isDefault();
}

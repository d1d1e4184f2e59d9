package org.talleto.addon;

/**
 * Stand-in for the server's core add-on.
 */
public interface CoreAddons extends Addon {

    boolean isAol();
}

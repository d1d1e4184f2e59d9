package org.talleto.addon;

/**
 * Stand-in for the state of an installed add-on.
 */
public enum AddonState {
    ACTIVATED, DISABLED, NOT_CONFIGURED, NOT_LICENSED
}

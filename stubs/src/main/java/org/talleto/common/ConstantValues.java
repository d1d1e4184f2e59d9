package org.talleto.common;

/**
 * Stand-in for the server's system property names.
 */
public enum ConstantValues {
    aolDedicatedServer
}

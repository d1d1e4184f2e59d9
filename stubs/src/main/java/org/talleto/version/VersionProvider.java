package org.talleto.version;

/**
 * Stand-in for the server's version information.
 */
public interface VersionProvider {

    CompoundVersionDetails getRunning();
}

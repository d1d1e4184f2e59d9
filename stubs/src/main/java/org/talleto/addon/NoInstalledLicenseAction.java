package org.talleto.addon;

/**
 * Stand-in for what the UI does when no licence is installed.
 */
public interface NoInstalledLicenseAction {

    void act();
}

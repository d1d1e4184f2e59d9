package org.talleto.addon.a;

/**
 * Stand-in for the licence installation error.
 */
public class LicenseInstallException extends Exception {

    public LicenseInstallException(String message) {
        super(message);
    }
}

package org.talleto.spring;

/**
 * Stand-in for a listener told when a licence was loaded (the host registers none).
 */
public interface LicenseEventListener {

    void onLicenseLoaded();
}

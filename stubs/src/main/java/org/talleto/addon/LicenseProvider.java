package org.talleto.addon;

import org.jalrenor.license.api.Product;
import org.talleto.addon.a.LicenseInstallException;

/**
 * Stand-in for the licence provider: it always refuses. It reads no state, file, setting or
 * property, knows no product and installs nothing.
 */
public final class LicenseProvider {

    public void b() {
    }

    public String a() {
        return null;
    }

    public String b(String productName) {
        return null;
    }

    public Product a(String productName) {
        return null;
    }

    public Product d(String licenseKey) {
        return null;
    }

    public boolean c() {
        return false;
    }

    /** "Expired" needs a product past its date; there is never a product, so never expired. */
    public boolean c(String productName) {
        return false;
    }

    public boolean isPartnerLicense() {
        return false;
    }

    public void installLicense(String licenseKey) throws LicenseInstallException {
        throw new LicenseInstallException("No licence can be installed");
    }
}

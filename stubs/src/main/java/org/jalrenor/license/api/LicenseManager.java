package org.jalrenor.license.api;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Stand-in for the licence library's key helper. It makes, signs and reads no key: it only hashes
 * text (SHA-1 hex) and hands a key back as given.
 */
public class LicenseManager {

    public String licenseKeyHash(String licenseKey) {
        return DigestUtils.sha1Hex(licenseKey);
    }

    public String formatLicenseKey(String licenseKey) {
        return licenseKey;
    }
}

package org.talleto.addon;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.talleto.addon.license.VerificationResult;
import org.talleto.api.request.ArtifactoryResponse;
import org.talleto.storage.db.servers.model.ArtifactoryServer;

/**
 * Stand-in for the server's add-on manager API (the members the implementation overrides).
 */
public interface AddonsManager {

    <T extends Addon> T addonByType(Class<T> addonsType);

    boolean isLicenseInstalled();

    boolean isAddonSupported(AddonType type);

    boolean isHaLicensed();

    boolean xrayTrialSupported();

    boolean isXrayLicensed();

    boolean isPartnerLicense();

    boolean isLicenseExpired(String productName);

    boolean lockdown();

    boolean isLicenseKeyHashHAType(String licenseKeyHash);

    boolean isProLicensed(String licenseKeyHash);

    String getAddonProperty(String addonName, String propertyName);

    String getLicenseKey();

    String getLicensePerProduct(String productName);

    String getLicenseKeyHash();

    String getProductName();

    String getLicenseTypeForProduct(String productName);

    void interceptResponse(ArtifactoryResponse response) throws IOException;

    void interceptRestResponse(ArtifactoryResponse response, String packageType) throws IOException;

    List<String> getEnabledAddonNames();

    Date getLicenseValidUntil();

    VerificationResult verifyAllArtifactoryServers();

    VerificationResult isMemberFullyVerified(String licenseKeyHash);

    VerificationResult isLicenseKeyValid(String licenseKey);

    VerificationResult verifyUniqueServerId();

    VerificationResult verifyDuplicateLicenses(String licenseKeyHash, List<ArtifactoryServer> members);
}

package org.talleto.addon;

import java.util.List;
import java.util.Set;

import org.talleto.addon.license.VerificationResult;

/**
 * Stand-in for the server's add-on manager API as the UI uses it.
 */
public interface AddonsWebManager {

    String getLicenseRequiredMessage(String baseUrl);

    void onNoInstalledLicense(boolean user, NoInstalledLicenseAction action);

    boolean isAdminPageAccessible();

    String[] getLicenseDetails();

    VerificationResult installLicense(String licenseKey);

    List<AddonInfo> getInstalledAddons(Set<String> disabledAddons);

    String getFooterMessage(boolean showLicenseReplaceInfo);

    FooterMessage getLicenseFooterMessage();
}

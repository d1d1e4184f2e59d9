/*
 * Decides which add-ons and license-dependent features are available, based on the products that
 * licenseProvider reports, and checks this node's license against the other active cluster
 * members. Spring first calls setApplicationContext, which supplies the context and the installed
 * add-on map, then init, which loads the provider and refreshes add-on states; installLicense
 * repeats that refresh and then notifies LicenseEventListener beans. Most queries look up the
 * "artifactory" product and branch on its Product.Type, and the mutable AddonInfo states in
 * installedAddons are shared by the refresh, listing and support checks. License key hashes end in
 * a type digit (0 OSS, 1 trial, 2 commercial, 3 enterprise) that the HA and pro checks read back.
 * lockdown and the two interceptors refuse requests when the context is offline or the license is
 * blocked.
 */
package org.talleto.addon;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.sun.istack.internal.NotNull;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.a.LicenseInstallException;
import org.talleto.addon.license.VerificationResult;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.request.ArtifactoryResponse;
import org.talleto.api.security.AuthorizationService;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.repo.XrayDescriptor;
import org.talleto.security.ArtifactoryPermission;
import org.talleto.spring.LicenseEventListener;
import org.talleto.state.ArtifactoryServerState;
import org.talleto.storage.db.servers.model.ArtifactoryServer;
import org.talleto.storage.db.servers.model.ArtifactoryServerRole;
import org.talleto.storage.db.servers.service.ArtifactoryServersCommonService;
import org.talleto.version.CompoundVersionDetails;
import org.jalrenor.license.api.LicenseManager;
import org.jalrenor.license.api.Product;
import org.jalrenor.license.exception.LicenseException;
import org.jalrenor.license.util.ObfuscatedString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class AddonsManagerImpl implements AddonsManager, AddonsWebManager {

    private static final Logger log = LoggerFactory.getLogger(AddonsManagerImpl.class);
    /**
     * Separate logger used only by installLicense for installation failures; its name is built
     * from a string when the class loads.
     */
    private static final Logger secureLog = LoggerFactory.getLogger(new ObfuscatedString(new long[]
            {2731559786009819271L, -1294798864979958372L, 493539018728922049L, -7676131744833282422L,
                    5840148757141871421L, -9166198372908531643L}).toString());

    /**
     * Expiry threshold that isExpiryAfterCutoff compares against, so both the lockdown path and
     * isLicenseKeyValid depend on it.
     */
    private static final long cutoffTime = a_2.a;

    private ArtifactoryContext context;

    /**
     * Keyed by add-on name such as "ha" or "filestore". The map itself cannot change, but its
     * AddonInfo values have their state set in place by refreshAddonStates, updateHaAddonState and
     * getInstalledAddons.
     */
    private ImmutableMap<String, AddonInfo> installedAddons;
    //Handles all license product stuff
    private LicenseProvider licenseProvider = new LicenseProvider();

    /**
     * Matched with startsWith against the package type in interceptRestResponse, so a type such as
     * "dockerv2" is caught by the "docker" entry.
     */
    private static final String[] restrictedRestPrefixes =
            {"nuget", "npm", "yum", "deb", "docker", "gems", "pypi", "vcs"};

    /**
     * 86,400,000 ms. This fits in an int, so the multiplication does not overflow before it is
     * widened to long.
     */
    private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

    private LicenseManager licenseManager = new LicenseManager();
    @Autowired
    private ArtifactoryServersCommonService serversService;

    @Autowired
    private void setApplicationContext(ApplicationContext applicationContext)
            throws BeansException {
        this.context = (ArtifactoryContext) applicationContext;
        this.installedAddons = context.getConfigPaths().getInstalledAddonPaths();
    }

    /**
     * Loads licenses before refreshing, because refreshAddonStates leaves every add-on state
     * untouched when isLicenseInstalled is false.
     */
    @PostConstruct
    private void init() throws LicenseException {
        initLicenseProvider();
        refreshAddonStates();
    }

    @Override
    public String getLicenseKey() {
        return licenseProvider.a();
    }

    @Override
    public String getLicensePerProduct(String productName) {
        return licenseProvider.b(productName);
    }

    @Override
    public Date getLicenseValidUntil() {
        // Returns null when no "artifactory" product is loaded.
        Product artifactoryProduct = licenseProvider.a("artifactory");
        if (artifactoryProduct != null) {
            return artifactoryProduct.getExpires();
        }
        return null;
    }

    @Override
    public String getLicenseKeyHash() {
        return licenseKeyHashWithType(licenseProvider.a(), licenseProvider.a("artifactory"));
    }

    /**
     * A blank or null key is replaced by "" before hashing. A null product is treated as OSS, so
     * it gets suffix "0". For example, a trial product gives the key hash followed by "1". A type
     * outside these four adds no digit.
     */
    protected String licenseKeyHashWithType(String licenseKey, Product artProduct) {
        if (StringUtils.isBlank(licenseKey)) {
            licenseKey = "";
        }

        StringBuilder hash = new StringBuilder(licenseManager.licenseKeyHash(licenseKey));
        Product.Type productType =
                (artProduct != null) ? artProduct.getType() : Product.Type.OSS;
        if (Product.Type.OSS.equals(productType)) {
            hash.append("0");
        } else if (Product.Type.TRIAL.equals(productType)) {
            hash.append("1");
        } else if (Product.Type.COMMERCIAL.equals(productType)) {
            hash.append("2");
        } else if (Product.Type.ENTERPRISE.equals(productType)) {
            hash.append("3");
        }

        return hash.toString();
    }

    @Override
    public boolean isLicenseKeyHashHAType(String licenseKeyHash) {
        boolean ret = false;
        if (licenseKeyHash.length() > 0) {
            String ripLastChar = licenseKeyHash.substring(licenseKeyHash.length() - 1, licenseKeyHash.length());
            if ("3".equals(ripLastChar) || "1".equals(ripLastChar)) {
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public String getProductName() {
        // Fixed display name that does not depend on the installed license.
        return "Artifactory Pro";
    }

    @Override
    public String getLicenseRequiredMessage(String baseUrl) {
        // The base URL goes into the href through %s as given, with no escaping.
        return String
                .format("Add-ons are currently disabled. To enable add-ons you need to enter your <a href='%s'>License Key</a> first.",
                        baseUrl);
    }

    @Override
    public void onNoInstalledLicense(boolean user, NoInstalledLicenseAction action) {
        if (!isLicenseInstalled()) {
            if (!user) {
                action.act();
            }
        }
    }

    /**
     * Admin have access if user is part of the administrators or has MANAGE permission or no license is installed
     */
    @Override
    public boolean isAdminPageAccessible() {
        // With no license installed the page is open to every caller, whatever their permissions.
        AuthorizationService authorizationService = context.beanForType(AuthorizationService.class);
        return authorizationService.isAdmin() || authorizationService.hasPermission(ArtifactoryPermission.MANAGE) ||
                !isLicenseInstalled();
    }

    @Override
    public String[] getLicenseDetails() {
        Product artifactoryProduct = licenseProvider.a("artifactory");
        if (artifactoryProduct != null) {
            String licenseType;
            switch (artifactoryProduct.getType()) {
                case TRIAL:
                    licenseType = "Trial";
                    break;
                case COMMERCIAL:
                    licenseType = "Commercial";
                    break;
                case OSS:
                    licenseType = "Open Source";
                    break;
                case ENTERPRISE:
                    licenseType = "Enterprise";
                    break;
                default:
                    licenseType = "N/A";
            }
            // Uses the US locale so month abbreviations do not vary with the server locale.
            String date = new SimpleDateFormat("MMM d, yyyy", Locale.US).format(artifactoryProduct.getExpires());
            String owner = getLicenseOwner();
            // addonByType throws IllegalStateException if no CoreAddons bean can be selected.
            CoreAddons coreAddons = addonByType(CoreAddons.class);
            boolean isAol = coreAddons.isAol();
            // In this mode a fixed owner string and "N/R" replace the real owner and date. The
            // owner gets " Dedicated" appended when the aolDedicatedServer property is true.
            if (isAol) {
                date = "N/R";
                owner = "Artifactory Online";
                if (ArtifactoryHome.get().getArtifactoryProperties()
                        .getBooleanProperty(ConstantValues.aolDedicatedServer)) {
                    owner += " Dedicated";
                }
            }
            return new String[]{owner, date, licenseType};
        }
        return new String[]{"", "", "N/A"};
    }

    /**
     * @param licenseKey the license key to save and update
     *
     * @return fatal errors if any
     */
    @Override
    public VerificationResult installLicense(String licenseKey) {
        try {
            VerificationResult res = isLicenseKeyValid(licenseKey);
            if (res == VerificationResult.error || res == VerificationResult.invalidKey
                    || res == VerificationResult.converting) {
                return res;
            }
            // Listeners are looked up before installing, but they are notified only after
            // refreshAddonStates, so they see the updated add-on states.
            Collection<LicenseEventListener> listeners =
                    context.beansForType(LicenseEventListener.class).values();
            String formattedKey = licenseManager.formatLicenseKey(licenseKey);
            licenseProvider.installLicense(formattedKey);
            refreshAddonStates();
            for (LicenseEventListener listener : listeners) {
                listener.onLicenseLoaded();
            }
            return res;

        } catch (LicenseInstallException e) {
            secureLog.warn("License installation error: {}", e.getMessage());
            secureLog.trace("License installation error: " + e.getMessage(), e);
            return VerificationResult.error;
        }
    }


    /**
     * @return List of Addons that are installed.
     */
    @Override
    public List<AddonInfo> getInstalledAddons(Set<String> disabledAddons) {
        List<AddonInfo> addons = Lists.newArrayList();
        // Marks "ha" and "filestore" NOT_LICENSED on the shared AddonInfo when the license does
        // not cover HA. These changes persist, so isAddonSupported and getEnabledAddonNames see
        // them until the next refresh.
        if (installedAddons.containsKey("ha") && !isHaLicensed()) {
            installedAddons.get("ha").setAddonState(AddonState.NOT_LICENSED);
        }
        if (installedAddons.containsKey("filestore") && !isHaLicensed()) {
            installedAddons.get("filestore").setAddonState(AddonState.NOT_LICENSED);
        }
        if (disabledAddons == null || disabledAddons.isEmpty()) {
            addons.addAll(installedAddons.values());
        } else {
            for (Map.Entry<String, AddonInfo> e : installedAddons.entrySet()) {
                if (!disabledAddons.contains(e.getKey())) {
                    addons.add(e.getValue());
                }
            }
        }
        Collections.sort(addons);
        return addons;
    }

    /**
     * @return List of AddonNames installed and licensed.
     */
    @Override
    public List<String> getEnabledAddonNames() {

        List<String> addons = Lists.newArrayList();
        if (!isLicenseInstalled()) {
            return addons;
        }
        for (AddonInfo addonInfo : installedAddons.values()) {
            if (addonInfo.getAddonState().equals(AddonState.ACTIVATED)) {
                addons.add(addonInfo.getAddonName());
            }
        }
        return addons;
    }

    @Override
    public <T extends Addon> T addonByType(Class<T> addonsType) {
        Map<String, T> beans = getAddonBeansByType(addonsType);
        return selectAddon(beans.values(), addonsType, isLicenseInstalled());
    }

    /**
     * @return True if there is a valid artifactory license installed
     */
    @Override
    public boolean isLicenseInstalled() {
        return licenseProvider.c();
    }

    /**
     * @return True if the addon is installed and licensed
     */
    @Override
    public boolean isAddonSupported(AddonType type) {
        // True only for a known add-on name whose state is exactly ACTIVATED; NOT_CONFIGURED and
        // NOT_LICENSED both count as unsupported.
        boolean addonSupported = false;
        AddonInfo addonInfo = installedAddons.get(type.getAddonName());
        if (addonInfo != null && addonInfo.getAddonState().equals(AddonState.ACTIVATED)) {
            addonSupported = true;
        }
        return addonSupported;
    }

    /**
     * @return License supports ha (enterprise/trial/aol)
     */
    @Override
    public boolean isHaLicensed() {
        if (!isLicenseInstalled()) {
            return false;
        }
        boolean isEnt = Product.Type.ENTERPRISE.equals(licenseProvider.a("artifactory").getType());
        boolean isTrial = Product.Type.TRIAL.equals(licenseProvider.a("artifactory").getType());
        boolean aol = isAddonSupported(AddonType.AOL);
        boolean ha = isEnt || isTrial || aol;

        return ha;
    }

    /**
     * Accepting xray licenses from trial.
     *
     * @return Xray licensed
     */
    @Override
    public boolean xrayTrialSupported() {
        // Returns false with no license or with any expired product. Otherwise it returns false
        // only for a commercial license without an "xray" product, so OSS, enterprise and trial
        // all pass without one.
        if (isLicenseInstalled()) {
            if (isAnyLicenseExpired()) {
                return false;
            }
            Product.Type artifactoryProductType = licenseProvider.a("artifactory").getType();
            Product artifactoryProduct = licenseProvider.a("xray");
            // If commercial and no xray product
            if (Product.Type.COMMERCIAL.equals(artifactoryProductType) && artifactoryProduct == null) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isXrayLicensed() {
        if (!isLicenseInstalled()) {
            log.warn("No License installed!");
            return false;
        }
        if (isAnyLicenseExpired()) {
            return false;
        }
        Product.Type artifactoryProductType = licenseProvider.a("artifactory").getType();
        Product xrayProduct = licenseProvider.a("xray");
        if (xrayProduct != null) {
            return isXrayLicenseValid(artifactoryProductType, xrayProduct.getType());
        }
        return isXrayLicensedWithoutXrayProduct(artifactoryProductType);
    }

    /**
     * Checks "artifactory" first, then "xray"; the first expired product found logs and ends the
     * check.
     */
    private boolean isAnyLicenseExpired() {
        if (isLicenseExpired("artifactory")) {
            log.error("Artifactory License has expired!");
            return true;
        }
        if (isLicenseExpired("xray")) {
            log.warn("Artifactory License has expired!");
            return true;
        }
        return false;
    }

    private boolean isXrayLicenseValid(@NotNull Product.Type artifactoryProductType,
            @NotNull Product.Type xrayProductType) {
        log.debug("Xray product license found, verifying.");
        if (!Product.Type.COMMERCIAL.equals(artifactoryProductType) &&
                !Product.Type.ENTERPRISE.equals(artifactoryProductType) &&
                !Product.Type.TRIAL.equals(artifactoryProductType)) {
            // Xray can run only on pro/trial (pro/trial is true for ha/filestore)
            log.debug("Invalid Artifactory license for Xray usage installed: {}", artifactoryProductType.name());
            return false;
        }
        if (!Product.Type.COMMERCIAL.equals(xrayProductType) &&
                !Product.Type.TRIAL.equals(xrayProductType)) {
            log.debug("Invalid Xray license found: {}", xrayProductType);
            return false;
        }
        return true;
    }

    /**
     * Reads the descriptor through ContextHelper instead of the injected context.
     */
    private boolean isXrayLicensedWithoutXrayProduct(@NotNull Product.Type artifactoryProductType) {
        log.debug("No Xray product license installed.");
        CentralConfigService centralConfigService = ContextHelper.get().beanForType(CentralConfigService.class);
        CentralConfigDescriptor centralConfigDescriptor = centralConfigService.getDescriptor();
        XrayDescriptor xrayDescriptor = centralConfigDescriptor.getXrayConfig();
        // && binds tighter than ||, so trial passes whether or not Xray is configured. Enterprise
        // passes only with a non-null, enabled Xray descriptor, and commercial never passes here.
        if ((Product.Type.ENTERPRISE.equals(artifactoryProductType)) && (xrayDescriptor != null) &&
                xrayDescriptor.isEnabled() || Product.Type.TRIAL.equals(artifactoryProductType)) {
            log.debug("Found enterprise license with existing Xray configuration or Trial license - Xray OK.");
            return true;
        }
        log.debug("No Xray license installed and invalid Artifactory license installed.");
        return false;
    }

    /**
     * Returns whether the system is in lockdown. If so the interceptor should block request made to Artifactory
     */
    @Override
    public boolean lockdown() {
        // Either cause is enough; interceptResponse reports which one applies.
        boolean isOffline = (context.isOffline());
        if (isOffline || isLicenseBlocked()) {
            return true;
        }
        return false;
    }

    /**
     * The checks run in order: no license, then expired trial, then expiry not after cutoffTime.
     * Any one of them blocks.
     */
    private boolean isLicenseBlocked() {
        //If not installed we block all
        if (!isLicenseInstalled()) {
            return true;
        }

        //If expired and trial we block all requests
        if (isTrialExpired()) {
            return true;
        }

        //If license does not expire after the cutoff time we block all requests
        if (!isExpiryAfterCutoff(licenseProvider.a("artifactory"))) {
            return true;
        }
        return false;
    }

    @Override
    public String getAddonProperty(String addonName, String propertyName) {
        // Throws IllegalArgumentException for a name not in installedAddons; it does not return
        // null.
        AddonInfo addonInfo = installedAddons.get(addonName);
        if (addonInfo == null) {
            throw new IllegalArgumentException("The add-on '" + addonName + "' could not be found.");
        }
        return addonInfo.getAddonProperty(propertyName);
    }

    private boolean isTrialExpired() {
        boolean blockAll = false;
        // The && short-circuits, so the product type is read only once the "artifactory" product
        // is reported as expired.
        if (isLicenseExpired("artifactory") && Product.Type.TRIAL.equals(licenseProvider.a("artifactory").getType())) {
            blockAll = true;
        }
        return blockAll;
    }

    private boolean isExpiryAfterCutoff(Product licenseProduct) {
        // Returns false for a null product. It also returns false for every product whenever
        // cutoffTime is not greater than the literal threshold. Expiry must be strictly later: an
        // expiry equal to cutoffTime fails.
        if (cutoffTime > 1274803121468L && licenseProduct != null) {
            if (licenseProduct.getExpires().getTime() > cutoffTime) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void interceptResponse(ArtifactoryResponse response) throws IOException {
        // The two checks are independent; they are not if/else.
        if (context.isOffline()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN,
                    "Artifactory is in offline state. For more details please check the logs!", log);
        }
        if (isLicenseBlocked()) {
            // The expired-trial message is used only for that case. Every other block reason,
            // including an expiry not after the cutoff, gets the "No license installed!" text.
            if (isTrialExpired()) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Trial license expired!", log);
            } else {
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "No license installed!", log);
            }
        }
    }

    @Override
    public void interceptRestResponse(ArtifactoryResponse response, String packageType) throws IOException {
        // Only requests whose package type starts with a restricted prefix are refused. Other
        // package types pass even while the license is blocked.
        if (isLicenseBlocked()) {
            for (String s : restrictedRestPrefixes) {
                if (packageType.startsWith(s)) {
                    interceptResponse(response);
                }
            }
        }
    }

    @Override
    public String getFooterMessage(boolean showLicenseReplaceInfo) {
        if (!isLicenseInstalled()) {
            return "No license installed.";
        }

        Product licProd = licenseProvider.a("artifactory");
        StringBuilder msg = new StringBuilder();
        if (isPartnerLicense()) {
            String owner = (licProd != null) ? licProd.getOwner() : "Example Partner";
            return msg.append("Licensed to ").append(owner).toString();
        }

        Product.Type type = licProd.getType();

        switch (type) {
            case OSS:
                msg.append("");
                break;
            default:
                msg.append("Licensed to ").append(getLicenseOwner());
                break;
        }
        return msg.toString();
    }

    @Override
    public FooterMessage getLicenseFooterMessage() {
        if (isPartnerLicense()) {
            return null;
        }

        Product licProd = licenseProvider.a("artifactory");
        if (licProd == null) {
            String message = String.format("No license found. " +
                    "If you have a license " + linkRegister("click here") + " to activate. To acquire a " +
                    "license visit our %s or contact %s.", linkBuyNow("website"), mailtoLink("sales@vendor.example"));
            return FooterMessage.createWarning(message, FooterMessage.FooterMessageVisibility.all);
        }
        try {
            // Any exception from the primary lookup is logged and ignored, so the expiry messages
            // are still produced.
            if (ArtifactoryHome.get().isHaConfigured() && serversService.getRunningHaPrimary() == null) {
                return FooterMessage.createWarning("Artifactory " + getArtifactoryRunningMode() +
                        " is running without primary node.", FooterMessage.FooterMessageVisibility.admin);
            }
        } catch (Exception e) {
            log.error("Could not verify running primary", e);
        }

        StringBuilder msg = new StringBuilder();
        Product.Type type = licProd.getType();

        // Whole days, rounded down and never negative. With 9.5 days left this gives 9; for a
        // trial that is under 10, so expiresSoon is true, while a commercial license needs under
        // 30.
        int days = daysUntilExpiry(licProd);
        /* Trial expires soon if days under 10
            Everything else expired soon if under 30 */
        boolean expiresSoon = Product.Type.TRIAL.equals(type) ?
                days < 10 :
                days < 30;
        // Expiry notices that are due soon are shown to admins only; trial gets a warning and the
        // other types get info. After expiry, trial gets a user-visible warning, OSS an admin-only
        // info, and the remaining types a user-visible info. A license that is neither expiring
        // soon nor expired gives null.
        if (!isLicenseExpired("artifactory") && expiresSoon) {
            switch (type) {
                case TRIAL:
                    msg.append("Your Artifactory Trial license will expire in ").append(days).append(" day(s). ");
                    msg.append("To purchase a license ").append(linkBuyNow("click here")).append(" or contact ").
                            append(mailtoLink("sales@vendor.example"));
                    return FooterMessage.createWarning(msg.toString(), FooterMessage.FooterMessageVisibility.admin);
                case OSS:
                    msg.append("Your Artifactory Open Source license will expire in ").append(days).append(" day(s). ");
                    msg.append(" To renew your license please contact ").append(mailtoLink("sales@vendor.example"));
                    return FooterMessage.createinfo(msg.toString(), FooterMessage.FooterMessageVisibility.admin);
                case ENTERPRISE:
                    msg.append("Your Artifactory Enterprise license will expire in ").append(days).append(" day(s). ");
                    msg.append("To renew your license please contact ").append(mailtoLink("sales@vendor.example"));
                    return FooterMessage.createinfo(msg.toString(), FooterMessage.FooterMessageVisibility.admin);
                default:
                    msg.append("Your Artifactory license will expire in ").append(days).append(" day(s). ");
                    msg.append("To renew your license please contact ").append(mailtoLink("sales@vendor.example"));
                    return FooterMessage.createinfo(msg.toString(), FooterMessage.FooterMessageVisibility.admin);
            }
        } else if (isLicenseExpired("artifactory")) {
            switch (type) {
                case TRIAL:
                    msg.append("Your Artifactory Trial license has expired. To purchase a license ").
                            append(linkBuyNow("click here")).append(" or contact ").append(mailtoLink("sales@vendor.example"));
                    return FooterMessage.createWarning(msg.toString(), FooterMessage.FooterMessageVisibility.user);
                case OSS:
                    msg.append("Your Artifactory Open Source license has expired. To renew a license ").
                            append(linkBuyNow("click here")).append(" or contact ").append(mailtoLink("sales@vendor.example"));
                    return FooterMessage.createinfo(msg.toString(), FooterMessage.FooterMessageVisibility.admin);
                case ENTERPRISE:
                    msg.append("Your Artifactory Enterprise license has expired. To renew your license please contact ").
                            append(mailtoLink("sales@vendor.example"));
                    return FooterMessage.createinfo(msg.toString(), FooterMessage.FooterMessageVisibility.user);
                default:
                    msg.append("Your Artifactory license has expired. To renew your license please contact ").
                            append(mailtoLink("sales@vendor.example"));
                    return FooterMessage.createinfo(msg.toString(), FooterMessage.FooterMessageVisibility.user);
            }
        } else {
            return null;
        }
    }

    @Override
    public String getLicenseTypeForProduct(String productName) {
        // Reports "OSS" for a product that is not loaded, so callers cannot tell a missing product
        // from a real OSS one.
        Product product = licenseProvider.a(productName);
        return product == null ? "OSS" : product.getType().name();
    }


    /**
     * A DISABLED add-on is left alone. Otherwise: HA licensed and HA configured gives ACTIVATED,
     * licensed but not configured gives NOT_CONFIGURED, and anything else gives NOT_LICENSED.
     */
    private void updateHaAddonState(AddonInfo haAddon) {
        ArtifactoryHome home = ArtifactoryHome.get();
        if (AddonState.DISABLED.equals(haAddon.getAddonState())) {
            //If user turned the add-on off, we shouldn't do anything here
            return;
        }
        if (isHaLicensed() && home.isHaConfigured()) {
            haAddon.setAddonState(AddonState.ACTIVATED);
        } else if (isHaLicensed()) {
            haAddon.setAddonState(AddonState.NOT_CONFIGURED);
        } else {
            haAddon.setAddonState(AddonState.NOT_LICENSED);
        }
    }

    private int daysUntilExpiry(Product licProd) {
        // Example: an expiry 36 hours away is 129,600,000 ms, which divided by 86,400,000 gives 1.
        // A past expiry gives a negative value, which max turns into 0.
        long now = System.currentTimeMillis();
        long nowMillis = now;
        long endMillis = licProd.getExpires().getTime();
        return (int) Math.max(0, (endMillis - nowMillis) / MILLIS_PER_DAY);
    }


    private String getLicenseOwner() {
        // A blank owner becomes "N/A". The "artifactory" product is read without a null check.
        Product licProd = licenseProvider.a("artifactory");
        if (StringUtils.isNotBlank(licProd.getOwner())) {
            return licProd.getOwner();
        } else {
            return "N/A";
        }
    }

    private void initLicenseProvider() {
        // Must run before any other license query; init calls it first.
        licenseProvider.b();
    }

    private void refreshAddonStates() {
        // With no license, states stay as they were, including any left over from an earlier
        // license.
        if (!isLicenseInstalled()) {
            return;
        }

        for (AddonInfo addonInfo : installedAddons.values()) {
            if (AddonState.DISABLED.equals(addonInfo.getAddonState())) {
                //If user turned the add-on off, we shouldn't do anything here
                continue;
            }
            // Every non-DISABLED add-on except "ha" becomes ACTIVATED, "filestore" included.
            // getInstalledAddons may later lower "filestore" to NOT_LICENSED.
            if (!"ha".equals(addonInfo.getAddonName())) {
                //If we have a license all other addons enabled
                addonInfo.setAddonState(AddonState.ACTIVATED);
            } else {
                updateHaAddonState(addonInfo);
            }
        }
    }


    @Override
    public boolean isLicenseExpired(String productName) {
        return licenseProvider.c(productName);
    }


    /**
     * @return Beans of the specified addon type that are available for use in this Artifactory
     */
    private <T extends Addon> Map<String, T> getAddonBeansByType(Class<T> addonsType) {
        // Throws IllegalStateException when no bean exists, or when more than two exist. At most
        // one default and one licensed implementation are expected.
        Map<String, T> beans = context.beansForType(addonsType);
        if (beans == null || beans.isEmpty()) {
            throw new IllegalStateException("No addon found for type " + addonsType);
        }
        if (beans.size() > 2) {
            throw new IllegalStateException(
                    "Found more than two add-on factories for " + addonsType + " : " + beans.keySet());
        }
        return beans;
    }

    /**
     * A default add-on is remembered but the loop continues. The first non-default candidate wins
     * and stops the loop, but only when a license is found. For example, with {default D, licensed
     * L} this gives L when licensed and D when not. Without a default and without a license, it
     * throws.
     */
    private <T extends Addon> T selectAddon(Collection<T> candidates, Class<T> addonsType, boolean foundLicense) {
        T selected = null;
        for (T addon : candidates) {
            if (addon.isDefault()) {
                selected = addon;
            } else if (foundLicense) {
                selected = addon;
                break;
            }
        }
        if (selected == null) {
            throw new IllegalStateException("Did not find default add-on for " + addonsType);
        }
        return selected;
    }


    /**
     * The address is placed into the anchor as given, with no escaping.
     */
    private String mailtoLink(String email) {
        StringBuilder sb = new StringBuilder();
        sb.append("<a href='mailto:").append(email).append("'>").append(email).append("</a>");
        return sb.toString();
    }

    /**
     * Uses a fixed purchase URL; the argument is only the link text.
     */
    private String linkBuyNow(String page) {
        StringBuilder sb = new StringBuilder();
        sb.append("<a target='_blank' href='").append("https://www.vendor.example/artifactory/buy-now/#Pro");
        sb.append("'>").append(page).append("</a>");
        return sb.toString();
    }

    /**
     * Points to the in-app registration route, so the link opens within the UI.
     */
    private String linkRegister(String page) {
        StringBuilder sb = new StringBuilder();
        sb.append("<a href='#/admin/configuration/register_pro'>").append(page).
                append("</a>");
        return sb.toString();
    }

    private String linkLicenses(String page) {
        StringBuilder sb = new StringBuilder();
        sb.append("<a target='_blank' href='").append("https://www.vendor.example/artifactory/licenses/");
        sb.append("'>").append(page).
                append("</a>");
        return sb.toString();
    }


    private String linkAolPurchase(String page) {
        StringBuilder sb = new StringBuilder();
        sb.append("<a target=\"_blank\" href=\"https://secure.vendor-online.example/registration/" +
                "purchaseaddons.html?paymentType=evaluate\">").append(page).append("</a>");
        return sb.toString();
    }


    /**
     * Based only on the local home configuration, not on the other cluster members.
     */
    public ArtifactoryRunningMode getArtifactoryRunningMode() {
        return ArtifactoryHome.get().isHaConfigured() ? ArtifactoryRunningMode.HA : ArtifactoryRunningMode.PRO;
    }

    @Override
    public boolean isPartnerLicense() {
        return licenseProvider.isPartnerLicense();
    }


    @Override
    public VerificationResult verifyAllArtifactoryServers() {
        String licenseKeyHash = getLicenseKeyHash();
        VerificationResult result = isMemberFullyVerified(licenseKeyHash);
        if (!result.isValid()) {
            log.info("Changing Artifactory state to offline. Reason: " + result.showMassage());
            context.setOffline();
        }
        return result;
    }

    @Override
    public VerificationResult isMemberFullyVerified(String licenseKeyHash) {
        List<ArtifactoryServer> activeArtifactoryServers = serversService.getOtherActiveMembers();

        VerificationResult artRes = artifactoryLicenseResult();
        VerificationResult versionRes = verifyVersionConsistency(activeArtifactoryServers);
        VerificationResult converting = verifyNoConvertingServers(activeArtifactoryServers);
        VerificationResult server = verifyUniqueServerId();
        VerificationResult dup = verifyDuplicateLicenses(licenseKeyHash, activeArtifactoryServers);
        // Also handles aol
        VerificationResult ha = verifyHaLicenseMatch(activeArtifactoryServers, licenseKeyHash);
        VerificationResult runningMode = verifyRunningModeConsistency(activeArtifactoryServers);

        VerificationResult haResult = VerificationResult.and(artRes, versionRes, converting, server, dup, ha);

        return ArtifactoryHome.get().isHaConfigured() ? haResult : runningMode;
    }

    private VerificationResult artifactoryLicenseResult() {
        // Only checks whether an "artifactory" product is present; expiry is not considered here.
        VerificationResult artRes =
                licenseProvider.a("artifactory") != null ? VerificationResult.valid : VerificationResult.noLicense;
        return artRes;
    }

    @Override
    public VerificationResult isLicenseKeyValid(String licenseKey) {
        if (StringUtils.isBlank(licenseKey)) {
            return VerificationResult.invalidKey;
        }

        Product candidateLicense = licenseProvider.d(licenseKey);
        if (candidateLicense == null) {
            //Key could not be read
            return VerificationResult.error;
        }

        //Cannot apply license that ends before the cutoff time
        if (!isExpiryAfterCutoff(candidateLicense)) {
            return VerificationResult.invalidKey;
        }

        String hash = licenseKeyHashWithType(licenseKey, candidateLicense);
        List<ArtifactoryServer> activeArtifactoryServers = serversService.getOtherActiveMembers();

        VerificationResult versionRes = verifyVersionConsistency(activeArtifactoryServers);
        VerificationResult converting = verifyNoConvertingServers(activeArtifactoryServers);
        VerificationResult dup = verifyDuplicateLicenses(hash, activeArtifactoryServers);
        // Also handles aol
        VerificationResult ha = verifyHaLicenseMatch(activeArtifactoryServers, hash);
        VerificationResult runningMode = verifyRunningModeConsistency(activeArtifactoryServers);

        VerificationResult haResult = VerificationResult.and(versionRes, converting, dup, ha);
        return ArtifactoryHome.get().isHaConfigured() ? haResult : runningMode;
    }

    private VerificationResult verifyVersionConsistency(List<ArtifactoryServer> activeArtifactoryServers) {
        // A single server or the primary node skips the version check
        if (isSingleOrPrimaryNode()) {
            return VerificationResult.valid;
        }

        CompoundVersionDetails running = context.getVersionProvider().getRunning();

        // Compares the running version name with each PRIMARY member; the first mismatch gives
        // notSameVersion. If no active member is PRIMARY, the result is valid.
        for (ArtifactoryServer server : activeArtifactoryServers) {
            if (server.getServerRole() != ArtifactoryServerRole.PRIMARY) {
                continue;
            }
            if (!running.getVersionName().equals(server.getArtifactoryVersion())) {
                return VerificationResult.notSameVersion;
            }
        }
        return VerificationResult.valid;
    }


    /**
     * Non-HA nodes count as single. HA nodes count only when their node properties exist and mark
     * them primary.
     */
    private boolean isSingleOrPrimaryNode() {
        ArtifactoryHome home = ArtifactoryHome.get();
        if (home.isHaConfigured()) {
            if (home.getHaNodeProperties() == null || !home.getHaNodeProperties().isPrimary()) {
                return false;
            }
        }
        return true;
    }

    private VerificationResult verifyNoConvertingServers(List<ArtifactoryServer> activeArtifactoryServers) {
        // One CONVERTING member is enough to report converting.
        for (ArtifactoryServer server : activeArtifactoryServers) {
            ArtifactoryServerState serverState = server.getServerState();
            if (serverState == ArtifactoryServerState.CONVERTING) {
                return VerificationResult.converting;
            }
        }
        return VerificationResult.valid;
    }

    private VerificationResult verifyRunningModeConsistency(List<ArtifactoryServer> activeArtifactoryServers) {
        // Valid only for a non-HA node with no other active members; any other case gives
        // runningModeConflict.
        boolean byMode = activeArtifactoryServers.isEmpty() && !ArtifactoryHome.get().isHaConfigured();
        return byMode ? VerificationResult.valid : VerificationResult.runningModeConflict;
    }

    /*
        HA servers is running at HA mode without proper HA license installed
        OR
        Non-HA servers are running with HA Licenses
    */
    private VerificationResult verifyHaLicenseMatch(List<ArtifactoryServer> activeArtifactoryServers,
            String licenseKeyHash) {
        // Any active member not in HA mode gives an immediate conflict. After that, an HA node
        // needs a hash ending in "3" or "1", or an ACTIVATED AOL add-on. A non-HA node always gets
        // runningModeConflict, even with no other members.
        for (ArtifactoryServer server : activeArtifactoryServers) {
            ArtifactoryRunningMode runningMode = server.getArtifactoryRunningMode();
            if (ArtifactoryRunningMode.HA == runningMode) {
                continue;
            }
            return VerificationResult.runningModeConflict;
        }
        if (ArtifactoryHome.get().isHaConfigured()) {
            if (licenseKeyHash.endsWith("3") || licenseKeyHash.endsWith("1") ||
                    this.isAddonSupported(AddonType.AOL)) {
                return VerificationResult.valid;
            }
            return VerificationResult.haConfiguredNotHaLicense;
        } else {
            return VerificationResult.runningModeConflict;
        }
    }


    @Override
    public VerificationResult verifyUniqueServerId() {
        // Compares against getActiveMembers, not the other-members list used by the other checks.
        String myServerId = context.getServerId();
        List<ArtifactoryServer> activeArtifactoryServers = serversService.getActiveMembers();
        for (ArtifactoryServer server : activeArtifactoryServers) {
            String serverId = server.getServerId();
            if (serverId.equals(myServerId)) {
                return VerificationResult.duplicateServerIds;
            }
        }
        return VerificationResult.valid;
    }

    @Override
    public VerificationResult verifyDuplicateLicenses(String licenseKeyHash, List<ArtifactoryServer> members) {
        for (ArtifactoryServer server : members) {
            String serverLicenseHash = server.getLicenseKeyHash();
            // Compares the full hash, type digit included, so one key hashed with two different
            // product types does not match.
            if (licenseKeyHash.equals(serverLicenseHash)) {
                return VerificationResult.duplicateLicense;
            }
        }
        return VerificationResult.valid;
    }

    @Override
    public boolean isProLicensed(String remoteLicenseKeyHash) {
        boolean ret = false;
        // Null or empty gives false with a debug log. Otherwise the last digit decides: "1", "2"
        // and "3" give true and "0" gives false, so OSS hashes never count as pro.
        if (!Strings.isNullOrEmpty(remoteLicenseKeyHash)) {
            if (remoteLicenseKeyHash.length() > 0) {
                String ripLastChar = remoteLicenseKeyHash.substring(remoteLicenseKeyHash.length() - 1,
                        remoteLicenseKeyHash.length());
                if ("2".equals(ripLastChar) || "3".equals(ripLastChar) || "1".equals(ripLastChar)) {
                    ret = true;
                }
            }
        } else {
            log.debug("No license received, assuming not pro-licensed");
        }
        return ret;
    }
}

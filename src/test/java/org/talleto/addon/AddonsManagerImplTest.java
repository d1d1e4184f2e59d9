package org.talleto.addon;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.talleto.addon.license.VerificationResult;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.HomeProperties;
import org.talleto.host.RequestGate;
import org.talleto.host.addon.AddonHost;
import org.talleto.host.addon.AddonHost.DefaultCoreAddons;
import org.talleto.host.addon.AddonHost.NoPermissions;
import org.talleto.host.addon.AddonHost.SingleNodeServers;
import org.talleto.host.addon.ResponseRecorder;
import org.talleto.state.ArtifactoryServerState;
import org.talleto.storage.db.servers.model.ArtifactoryServer;
import org.talleto.storage.db.servers.model.ArtifactoryServerRole;
import org.talleto.storage.db.servers.service.ArtifactoryServersCommonService;

/** The add-on manager in its Spring host context, with no licence. */
class AddonsManagerImplTest {
    static final String OWN_HASH = "da39a3ee5e6b4b0d3255bfef95601890afd80709" + "0";
    AddonHost host;

    @AfterEach
    void close() {
        if (host != null) {
            host.close();
        }
        ArtifactoryHome.bind(new ArtifactoryHome(false, null, new HomeProperties()));
    }

    @Test
    void startsInSpringWithNoActiveAddon() {
        host = AddonHost.launch();
        AddonsManager manager = host.addonsManager();
        assertSame(manager, host.getBean(AddonsWebManager.class));
        assertFalse(manager.isLicenseInstalled());
        assertTrue(manager.getEnabledAddonNames().isEmpty());
        assertEquals(List.of(), ((AddonsWebManager) manager).getInstalledAddons(Set.of()));
        assertFalse(manager.isAddonSupported(AddonType.AOL));
        assertEquals(VerificationResult.valid, manager.verifyAllArtifactoryServers());
        assertFalse(host.isOffline());
    }

    @Test
    void startFailsWithoutTheServersBean() {
        assertThrows(BeanCreationException.class, () -> host = new AddonHost(NoPermissions.class));
    }

    @Test
    void licenceStatusWithNoneInstalled() {
        host = AddonHost.launch();
        AddonsManagerImpl manager = host.getBean(AddonsManagerImpl.class);
        assertFalse(manager.isHaLicensed() || manager.isPartnerLicense() || manager.xrayTrialSupported()
                || manager.isXrayLicensed() || manager.isLicenseExpired("main"));
        assertNull(manager.getLicenseKey());
        assertNull(manager.getLicenseValidUntil());
        assertArrayEquals(new String[]{"", "", "N/A"}, manager.getLicenseDetails());
        assertEquals("OSS", manager.getLicenseTypeForProduct("main"));
        assertEquals("No license installed.", manager.getFooterMessage(true));
        FooterMessage footer = manager.getLicenseFooterMessage();
        assertEquals("warning", footer.getType());
        assertEquals(FooterMessage.FooterMessageVisibility.all, footer.getVisibility());
        assertTrue(footer.getMessage().startsWith("No license found."));
        assertEquals("Add-ons are currently disabled. To enable add-ons you need to enter your "
                + "<a href='http://x/lic'>License Key</a> first.", manager.getLicenseRequiredMessage("http://x/lic"));
        assertTrue(manager.isAdminPageAccessible());
        assertTrue(manager.lockdown());
        AtomicInteger acted = new AtomicInteger();
        manager.onNoInstalledLicense(true, acted::incrementAndGet);
        manager.onNoInstalledLicense(false, acted::incrementAndGet);
        assertEquals(1, acted.get());
        assertThrows(IllegalArgumentException.class, () -> manager.getAddonProperty("ha", "version"));
    }

    @Test
    void licenceKeyHashRules() {
        host = AddonHost.launch();
        AddonsManager manager = host.addonsManager();
        assertEquals(OWN_HASH, manager.getLicenseKeyHash());
        assertFalse(manager.isLicenseKeyHashHAType(OWN_HASH));
        assertTrue(manager.isLicenseKeyHashHAType("ab1") && manager.isLicenseKeyHashHAType("ab3"));
        assertFalse(manager.isProLicensed(OWN_HASH) || manager.isProLicensed("") || manager.isProLicensed(null));
        assertTrue(manager.isProLicensed("ab2"));
        assertThrows(NullPointerException.class, () -> manager.isLicenseKeyHashHAType(null));
    }

    @Test
    void installingAKeyIsRefused() {
        host = AddonHost.launch();
        AddonsWebManager manager = host.getBean(AddonsWebManager.class);
        assertEquals(VerificationResult.invalidKey, manager.installLicense(" "));
        assertEquals(VerificationResult.error, manager.installLicense("AAAA-BBBB-CCCC"));
        assertFalse(host.addonsManager().isLicenseInstalled());
    }

    @Test
    void addonChoiceTakesTheDefault() {
        ArtifactoryHome.bind(new ArtifactoryHome(false, null, new HomeProperties()));
        host = new AddonHost(SingleNodeServers.class, NoPermissions.class, DefaultCoreAddons.class, PaidCore.class);
        assertTrue(host.addonsManager().addonByType(CoreAddons.class) instanceof DefaultCoreAddons);
        host.close();
        host = new AddonHost(SingleNodeServers.class, PaidCore.class);
        assertTrue(assertThrows(IllegalStateException.class, () -> host.addonsManager().addonByType(CoreAddons.class))
                .getMessage().startsWith("Did not find default add-on for"));
    }

    @Test
    void clusterChecksTakeTheServerOffline() {
        ArtifactoryHome.bind(new ArtifactoryHome(true, null, new HomeProperties()));
        host = new AddonHost(SingleNodeServers.class);
        assertEquals(VerificationResult.noLicense, host.addonsManager().verifyAllArtifactoryServers());
        assertTrue(host.isOffline());
        host.close();

        ArtifactoryHome.bind(new ArtifactoryHome(false, null, new HomeProperties()));
        host = new AddonHost(OtherMember.class);
        AddonsManager manager = host.addonsManager();
        assertEquals(VerificationResult.duplicateServerIds, manager.verifyUniqueServerId());
        assertEquals(VerificationResult.duplicateLicense,
                manager.verifyDuplicateLicenses(OWN_HASH, new OtherMember().getOtherActiveMembers()));
        assertFalse(host.isOffline());
        assertEquals(VerificationResult.runningModeConflict, manager.verifyAllArtifactoryServers());
        assertTrue(host.isOffline());
    }

    @Test
    void repositoryRequestsOfRestrictedTypesAreRefused() throws Exception {
        host = AddonHost.launch();
        RequestGate gate = host.gate();
        for (String type : List.of("npm", "nuget", "docker", "pypi", "debian", "NPM")) {
            assertEquals(403, gate.check(type).getStatus(), type);
            assertEquals("No license installed!", gate.check(type).getReason(), type);
        }
        for (String type : List.of("generic", "bower", "cocoapods", "conan", "opkg", "puppet", "vagrant")) {
            assertNull(gate.check(type), type);
        }
        ResponseRecorder recorder = new ResponseRecorder();
        host.addonsManager().interceptRestResponse(recorder, "NPM");
        assertNull(recorder.refusal());
        host.setOffline();
        host.addonsManager().interceptResponse(recorder);
        assertEquals(403, recorder.refusal().getStatus());
        assertTrue(recorder.refusal().getReason().contains("offline state"));
    }

    public static class PaidCore implements CoreAddons {
        public boolean isDefault() {
            return false;
        }

        public boolean isAol() {
            return false;
        }
    }

    public static class OtherMember implements ArtifactoryServersCommonService {
        public ArtifactoryServer getRunningHaPrimary() {
            return null;
        }

        public List<ArtifactoryServer> getOtherActiveMembers() {
            return List.of(new ArtifactoryServer(AddonHost.SERVER_ID, ArtifactoryServerRole.MEMBER,
                    ArtifactoryServerState.RUNNING, ArtifactoryRunningMode.PRO, "dev", OWN_HASH));
        }

        public List<ArtifactoryServer> getActiveMembers() {
            return getOtherActiveMembers();
        }
    }
}

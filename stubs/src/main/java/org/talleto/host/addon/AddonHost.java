package org.talleto.host.addon;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.common.collect.ImmutableMap;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.AddonsManagerImpl;
import org.talleto.addon.CoreAddons;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ConfigPaths;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.AuthorizationService;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.HomeProperties;
import org.talleto.host.RequestGate;
import org.talleto.security.ArtifactoryPermission;
import org.talleto.storage.db.servers.model.ArtifactoryServer;
import org.talleto.storage.db.servers.service.ArtifactoryServersCommonService;
import org.talleto.version.CompoundVersionDetails;
import org.talleto.version.VersionProvider;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Server stand-in: the Spring context that hosts the add-on manager and is also the server's
 * context type. {@link #launch()} is the server's start: a single node, the beans the manager
 * needs, the manager itself, then one verification of the servers. {@link #gate()} is the
 * licence check every repository request passes.
 */
public class AddonHost extends AnnotationConfigApplicationContext implements ArtifactoryContext {

    public static final String SERVER_ID = "host-node-1";

    private volatile boolean offline;

    /** A refreshed context with the given beans and the add-on manager; binds nothing. */
    public AddonHost(Class<?>... beans) {
        register(beans);
        register(AddonsManagerImpl.class);
        refresh();
    }

    /** The server's start: binds a single-node home, builds the context, sets ContextHelper, verifies once. */
    public static AddonHost launch() {
        ArtifactoryHome.bind(new ArtifactoryHome(false, null, new HomeProperties()));
        AddonHost host = new AddonHost(SingleNodeServers.class, NoPermissions.class, DefaultCoreAddons.class);
        ContextHelper.set(host);
        host.addonsManager().verifyAllArtifactoryServers();
        return host;
    }

    public AddonsManager addonsManager() {
        return getBean(AddonsManager.class);
    }

    /** Asks the manager about a repository of the given configured type; null lets the request go on. */
    public RequestGate gate() {
        AddonsManager manager = addonsManager();
        return repoType -> {
            ResponseRecorder recorder = new ResponseRecorder();
            try {
                manager.interceptRestResponse(recorder, repoType.toLowerCase(Locale.ROOT));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return recorder.refusal();
        };
    }

    @Override
    public <T> T beanForType(Class<T> type) {
        return getBean(type);
    }

    @Override
    public <T> Map<String, T> beansForType(Class<T> type) {
        return getBeansOfType(type);
    }

    @Override
    public ConfigPaths getConfigPaths() {
        return ImmutableMap::of;
    }

    @Override
    public VersionProvider getVersionProvider() {
        String version = AddonHost.class.getPackage().getImplementationVersion();
        return () -> new CompoundVersionDetails(version == null ? "dev" : version);
    }

    @Override
    public String getServerId() {
        return SERVER_ID;
    }

    @Override
    public boolean isOffline() {
        return offline;
    }

    @Override
    public void setOffline() {
        offline = true;
    }

    /** The cluster registry of a single node: no other members, no primary. */
    public static class SingleNodeServers implements ArtifactoryServersCommonService {
        @Override
        public ArtifactoryServer getRunningHaPrimary() {
            return null;
        }

        @Override
        public List<ArtifactoryServer> getOtherActiveMembers() {
            return List.of();
        }

        @Override
        public List<ArtifactoryServer> getActiveMembers() {
            return List.of();
        }
    }

    /** No caller is an admin or holds a permission here. */
    public static class NoPermissions implements AuthorizationService {
        @Override
        public boolean isAdmin() {
            return false;
        }

        @Override
        public boolean hasPermission(ArtifactoryPermission permission) {
            return false;
        }
    }

    /** The default core add-on. */
    public static class DefaultCoreAddons implements CoreAddons {
        @Override
        public boolean isDefault() {
            return true;
        }

        @Override
        public boolean isAol() {
            return false;
        }
    }
}

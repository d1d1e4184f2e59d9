package org.talleto.host;

import com.sun.jersey.api.container.filter.RolesAllowedResourceFilterFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.eclipse.jetty.http.UriCompliance;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ServerProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server stand-in: starts the repository server that hosts the library, on 127.0.0.1: an ee8
 * context at /api with Jersey 1 (the javax formats), an ee10 context at /api/conan with Jersey 3,
 * and generic deploy at /. Run it with the settings file as argument (default stubs/host.properties).
 */
public class HostServer {

    private static final Logger log = LoggerFactory.getLogger(HostServer.class);

    private final Server server;
    private final Host host;
    private final ServerConnector connector;

    private HostServer(HostSettings settings, RequestGate gate) {
        this.host = new Host(settings, gate, HostFormats.all());
        this.server = new Server();
        HttpConfiguration config = new HttpConfiguration();
        config.setSendServerVersion(false);
        // npm sends scoped names with an encoded slash
        config.setUriCompliance(UriCompliance.DEFAULT.with("npm", UriCompliance.Violation.AMBIGUOUS_PATH_SEPARATOR));
        connector = new ServerConnector(server, new HttpConnectionFactory(config));
        connector.setHost("127.0.0.1");
        connector.setPort(settings.port());
        server.addConnector(connector);

        Set<Class<?>> javaxResources = new HashSet<>();
        Set<Class<?>> jakartaResources = new HashSet<>();
        host.formats().forEach(format -> {
            javaxResources.addAll(format.restResources());
            jakartaResources.addAll(format.jakartaResources());
        });

        DefaultResourceConfig jersey1 = new DefaultResourceConfig(javaxResources);
        JacksonJsonProvider json = new JacksonJsonProvider();
        // a file download (RepoView) under @Produces(json) goes out as it is, not as a bean
        json.addUntouchable(javax.ws.rs.core.StreamingOutput.class);
        jersey1.getSingletons().add(json);
        jersey1.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
        jersey1.getProperties().put(ResourceConfig.PROPERTY_RESOURCE_FILTER_FACTORIES,
                RolesAllowedResourceFilterFactory.class.getName());
        org.eclipse.jetty.ee8.servlet.ServletContextHandler api =
                new org.eclipse.jetty.ee8.servlet.ServletContextHandler(null, "/api");
        api.addServlet(new org.eclipse.jetty.ee8.servlet.ServletHolder(
                new com.sun.jersey.spi.container.servlet.ServletContainer(jersey1)), "/*");
        api.addFilter(new org.eclipse.jetty.ee8.servlet.FilterHolder(new JavaxHostFilter(host)), "/*",
                EnumSet.of(javax.servlet.DispatcherType.REQUEST));

        org.glassfish.jersey.server.ResourceConfig jersey3 = new org.glassfish.jersey.server.ResourceConfig();
        jersey3.registerClasses(jakartaResources);
        jersey3.register(JacksonFeature.class);
        jersey3.property(ServerProperties.WADL_FEATURE_DISABLE, true);
        jersey3.property(ServerProperties.RESPONSE_SET_STATUS_OVER_SEND_ERROR, true);
        org.eclipse.jetty.ee10.servlet.ServletContextHandler conan =
                new org.eclipse.jetty.ee10.servlet.ServletContextHandler("/api/conan");
        conan.addServlet(new org.eclipse.jetty.ee10.servlet.ServletHolder(
                new org.glassfish.jersey.servlet.ServletContainer(jersey3)), "/*");
        conan.addFilter(new org.eclipse.jetty.ee10.servlet.FilterHolder(new JakartaHostFilter(host)), "/*",
                EnumSet.of(jakarta.servlet.DispatcherType.REQUEST));

        ContextHandler generic = new ContextHandler(new GenericHandler(host), "/");
        server.setHandler(new ContextHandlerCollection(api.getCoreContextHandler(), conan, generic));
    }

    /** Starts a server; the gate is the check every request addressed to a repository passes first. */
    public static HostServer start(HostSettings settings, RequestGate gate) throws Exception {
        HostServer hostServer = new HostServer(settings, gate);
        hostServer.server.start();
        log.info("Server started on http://127.0.0.1:{}", hostServer.port());
        return hostServer;
    }

    public int port() {
        return connector.getLocalPort();
    }

    public Host host() {
        return host;
    }

    public void stop() throws Exception {
        server.stop();
    }

    public static void main(String[] args) throws Exception {
        Path file = Paths.get(args.length > 0 ? args[0] : "stubs/host.properties");
        org.talleto.host.addon.AddonHost addons = org.talleto.host.addon.AddonHost.launch();
        HostServer hostServer = start(HostSettings.load(file), addons.gate());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                hostServer.stop();
            } catch (Exception e) {
                log.warn("Stopping the server failed", e);
            }
            addons.close();
        }));
        hostServer.server.join();
    }
}

package org.talleto.host.debian;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.debian.ArtifactAttributesProvider;
import org.jalrenor.repomd.debian.DebianRepoWorkContext;
import org.jalrenor.repomd.debian.event.DebianArtifactDistributionCoordinates;
import org.talleto.host.HostSettings;
import org.talleto.host.HostUser;
import org.talleto.host.HostWorkContext;
import org.talleto.host.Storage;

/**
 * Server stand-in: the Debian work context. Signing key and passphrase come from the settings
 * {@code gpg.key.private} (path of an armoured secret key file) and {@code gpg.key.passphrase};
 * per repository {@code debian.<key>.forced.architectures} (comma list; absent = the defaults,
 * empty = none), {@code debian.<key>.origin} and {@code debian.<key>.label}. Writes are immediate, so
 * there is no transaction to persist. The coordinates of a package are its deb.distribution,
 * deb.component and deb.architecture attributes (each may repeat).
 */
public class DebianHostContext extends HostWorkContext implements DebianRepoWorkContext, ArtifactAttributesProvider {

    public static final String DISTRIBUTION = "deb.distribution";
    public static final String COMPONENT = "deb.component";
    public static final String ARCHITECTURE = "deb.architecture";

    private String signingPassword;

    public DebianHostContext(Storage storage, String repoKey, HostUser user) {
        super(storage, repoKey, user);
        signingPassword = storage.settings().get("gpg.key.passphrase");
    }

    /** The armoured secret key the settings point at, or null. */
    public static String signingKey(HostSettings settings) {
        String file = settings.get("gpg.key.private");
        if (file == null || file.isEmpty()) {
            return null;
        }
        try {
            return Files.readString(settings.path(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the signing key " + file, e);
        }
    }

    private String setting(String name) {
        return getStorage().settings().get("debian." + getRepoKey() + "." + name);
    }

    @Override
    public String getSigningPrivateKey() {
        return signingKey(getStorage().settings());
    }

    @Override
    public String getSigningPassword() {
        return signingPassword;
    }

    @Override
    public void setSigningPassword(String signingPassword) {
        this.signingPassword = signingPassword;
    }

    @Override
    public String getRepoId() {
        return getRepoKey();
    }

    @Override
    public Set<String> getForcedArchitectures() {
        String forced = setting("forced.architectures");
        return forced == null ? null : Arrays.stream(forced.split(",")).map(String::trim)
                .filter(arch -> !arch.isEmpty()).collect(Collectors.toSet());
    }

    @Override
    public String getOrigin() {
        return setting("origin");
    }

    @Override
    public String getLabel() {
        return setting("label");
    }

    @Override
    public void persistCurrentTransaction() {
    }

    @Override
    public ArtifactAttributesProvider getArtifactAttributesProvider() {
        return this;
    }

    @Override
    public String getMd5(Artifact artifact) {
        return artifact.getMd5();
    }

    @Override
    public DebianArtifactDistributionCoordinates getDebDistributionCoordinates(Artifact artifact) {
        Map<String, List<String>> attributes = getStorage().attributes(getRepoKey(), artifact.getPath());
        if (!attributes.containsKey(DISTRIBUTION) && !attributes.containsKey(COMPONENT)
                && !attributes.containsKey(ARCHITECTURE)) {
            return DebianArtifactDistributionCoordinates.NOT_FOUND;
        }
        return new DebianArtifactDistributionCoordinates(attributes.getOrDefault(DISTRIBUTION, List.of()),
                attributes.getOrDefault(COMPONENT, List.of()), attributes.getOrDefault(ARCHITECTURE, List.of()));
    }

    @Override
    public String getDistributionAttributeName() {
        return DISTRIBUTION;
    }

    @Override
    public String getComponentAttributeName() {
        return COMPONENT;
    }

    @Override
    public String getArchitectureAttributeName() {
        return ARCHITECTURE;
    }
}

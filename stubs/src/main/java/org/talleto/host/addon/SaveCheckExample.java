package org.talleto.host.addon;

import java.util.ArrayList;
import java.util.List;

import app.conan.restriction.ConanFreeRepoTypeValidator;
import org.talleto.config.ConfigurationException;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.repo.RepoBaseDescriptor;
import org.talleto.descriptor.repo.RepoType;

/**
 * Server stand-in example: what the server's configuration service does before a save, with the
 * Conan/Generic-only check. A save of Conan and Generic repositories passes; adding an npm
 * repository is refused.
 */
public class SaveCheckExample {

    public static void main(String[] args) {
        ConanFreeRepoTypeValidator validator = new ConanFreeRepoTypeValidator();
        CentralConfigDescriptor descriptor = new CentralConfigDescriptor();
        descriptor.getLocalRepositoriesMap().put("conan-local", new RepoBaseDescriptor("conan-local", RepoType.Conan));
        descriptor.getRemoteRepositoriesMap().put("generic-remote",
                new RepoBaseDescriptor("generic-remote", RepoType.Generic));
        save(validator, descriptor);

        descriptor.getVirtualRepositoriesMap().put("npm-local", new RepoBaseDescriptor("npm-local", RepoType.Npm));
        save(validator, descriptor);
    }

    private static void save(ConanFreeRepoTypeValidator validator, CentralConfigDescriptor descriptor) {
        try {
            validator.onBeforeSave(descriptor);
            System.out.println("Save of " + keys(descriptor) + ": accepted");
        } catch (ConfigurationException e) {
            System.out.println("Save of " + keys(descriptor) + ": rejected: " + e.getMessage());
        }
    }

    private static List<String> keys(CentralConfigDescriptor descriptor) {
        List<String> keys = new ArrayList<>(descriptor.getLocalRepositoriesMap().keySet());
        keys.addAll(descriptor.getRemoteRepositoriesMap().keySet());
        keys.addAll(descriptor.getVirtualRepositoriesMap().keySet());
        return keys;
    }
}

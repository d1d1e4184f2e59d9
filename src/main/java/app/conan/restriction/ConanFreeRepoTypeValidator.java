/*
 * Blocks a configuration save if any local, remote or virtual repository has a type other than
 * Conan or Generic; the before-save hook checks each of the three maps and throws on the first
 * offender, and the after-save hook does nothing.
 */
package app.conan.restriction;

import java.util.Map;

import org.talleto.config.ConfigurationChangesInterceptor;
import org.talleto.config.ConfigurationException;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.repo.RepoBaseDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConanFreeRepoTypeValidator implements ConfigurationChangesInterceptor {
    private static final Logger log = LoggerFactory.getLogger(ConanFreeRepoTypeValidator.class);

    @Override
    public void onBeforeSave(CentralConfigDescriptor descriptor) {
        checkRepositoryTypes(descriptor.getLocalRepositoriesMap());
        checkRepositoryTypes(descriptor.getRemoteRepositoriesMap());
        checkRepositoryTypes(descriptor.getVirtualRepositoriesMap());
    }

    public void checkRepositoryTypes(Map<String, ? extends RepoBaseDescriptor> map) {
        // A null map is skipped, so a configuration with no map for one repository kind still
        // passes.
        if (map == null) return;
        for (RepoBaseDescriptor descriptor : map.values()) {
            if (!RepoType.Conan.equals(descriptor.getType()) && !RepoType.Generic.equals(descriptor.getType())) {
                log.info("{} repository of type {} is forbbiden for Artifactory Conan Free version.", descriptor.getKey(), descriptor.getType());
                // Throwing ends the loop and the save, so only the first disallowed repository is
                // logged.
                throw new ConfigurationException("Only repositories of type Generic and Conan are allowed.");
            }
        }
    }

    @Override
    public void onAfterSave(CentralConfigDescriptor descriptor, CentralConfigDescriptor savedDescriptor) {}
}

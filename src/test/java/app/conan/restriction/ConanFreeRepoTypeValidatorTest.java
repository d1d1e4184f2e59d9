/*
 * Builds a configuration with one Conan local and one Generic remote repository and checks that
 * onBeforeSave accepts it. Each test then adds a repository of another type, or with no type, and
 * expects a ConfigurationException.
 */
package app.conan.restriction;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.talleto.config.ConfigurationException;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.repo.RepoBaseDescriptor;
import org.talleto.descriptor.repo.RepoType;

/** The configuration-save check: only Conan and Generic repositories may be saved. */
class ConanFreeRepoTypeValidatorTest {
    final ConanFreeRepoTypeValidator validator = new ConanFreeRepoTypeValidator();

    /**
     * Builds a fresh descriptor on each call, so a repository added in one test never leaks into
     * another.
     */
    static CentralConfigDescriptor conanAndGeneric() {
        CentralConfigDescriptor descriptor = new CentralConfigDescriptor();
        descriptor.getLocalRepositoriesMap().put("conan-local", new RepoBaseDescriptor("conan-local", RepoType.Conan));
        descriptor.getRemoteRepositoriesMap().put("generic", new RepoBaseDescriptor("generic", RepoType.Generic));
        return descriptor;
    }

    @Test
    void conanAndGenericSavePassesOthersAreRefused() {
        CentralConfigDescriptor descriptor = conanAndGeneric();
        assertDoesNotThrow(() -> validator.onBeforeSave(descriptor));
        // The npm repository goes into the virtual map, so the check must cover virtual
        // repositories as well as local and remote ones.
        descriptor.getVirtualRepositoriesMap().put("npm-local", new RepoBaseDescriptor("npm-local", RepoType.Npm));
        assertEquals("Only repositories of type Generic and Conan are allowed.",
                assertThrows(ConfigurationException.class, () -> validator.onBeforeSave(descriptor)).getMessage());
    }

    @Test
    void aNullTypeIsRefusedAndANullMapSkipped() {
        CentralConfigDescriptor descriptor = conanAndGeneric();
        // A repository whose type is null is refused rather than passed over.
        descriptor.getRemoteRepositoriesMap().put("untyped", new RepoBaseDescriptor("untyped", null));
        assertThrows(ConfigurationException.class, () -> validator.onBeforeSave(descriptor));
        // Calling checkRepositoryTypes directly with a null map returns without throwing.
        assertDoesNotThrow(() -> validator.checkRepositoryTypes(null));
    }
}

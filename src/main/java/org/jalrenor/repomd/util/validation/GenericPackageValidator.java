/*
 * Composite validator that runs every registered sub-validator against one metadata object, in
 * registration order, so separate rules can be combined behind a single validate call.
 */
package org.jalrenor.repomd.util.validation;

import com.google.common.collect.Lists;

import java.util.List;

import org.jalrenor.repomd.PackageMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericPackageValidator<M extends PackageMetadata>
        implements PackageMetadataValidator<M> {

    private static final Logger log = LoggerFactory.getLogger(GenericPackageValidator.class);

    /**
     * Starts empty, so validate accepts everything until sub-validators are registered; a
     * validator registered twice runs twice.
     */
    private List<PackageMetadataValidator<M>> validators = Lists.newArrayList();


    public void validate(M metadata) throws MetadataValidationException {
        log.debug("Running validator for package metadata");
        // The first sub-validator that throws ends the loop, so later validators never run and the
        // exception reaches the caller.
        for (PackageMetadataValidator<M> validator : validators) {
            //We validate only the top level elements and delegate to the particular
            //validator to do sub element validations
            validator.validate(metadata);
        }
    }

    public void registerSubValidator(PackageMetadataValidator<M> validator) {
        log.debug("Adding validation rule to package validator");
        validators.add(validator);
    }
}

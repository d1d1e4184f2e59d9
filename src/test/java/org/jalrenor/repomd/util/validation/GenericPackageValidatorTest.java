package org.jalrenor.repomd.util.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.jalrenor.repomd.PackageMetadata;
import org.junit.jupiter.api.Test;

class GenericPackageValidatorTest {

    @Test
    void runsValidatorsInOrderAndStopsAtTheFirstThatThrows() throws Exception {
        List<String> ran = new ArrayList<>();
        GenericPackageValidator<PackageMetadata> validator = new GenericPackageValidator<>();
        validator.validate(new PackageMetadata() { });
        validator.registerSubValidator(metadata -> ran.add("first"));
        validator.registerSubValidator(metadata -> {
            ran.add("second");
            throw new MetadataValidationException("bad name");
        });
        validator.registerSubValidator(metadata -> ran.add("third"));

        MetadataValidationException e = assertThrows(MetadataValidationException.class,
                () -> validator.validate(new PackageMetadata() { }));
        assertEquals("bad name", e.getMessage());
        assertEquals(List.of("first", "second"), ran);
    }
}

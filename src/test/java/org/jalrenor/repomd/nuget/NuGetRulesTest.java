/*
 * Checks two pieces of NuGet handling directly, without a server: the version ordering exposed by
 * NuGetByIdsFilter.compareVersions, and how NuGetSpecReader turns package bytes into
 * NuSpecMetadata. The reader tests build their archives with NuGetServerTest.zip. That helper also
 * adds an empty lib/net45/a.dll entry after the named entry, so the reader is always fed a zip
 * with more than the nuspec.
 */
package org.jalrenor.repomd.nuget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;

import org.jalrenor.repomd.nuget.helper.NuGetSpecReader;
import org.jalrenor.repomd.nuget.model.spec.NuSpecDependencyGroup;
import org.jalrenor.repomd.nuget.model.spec.NuSpecMetadata;
import org.jalrenor.repomd.nuget.model.spec.NuSpecReference;
import org.jalrenor.repomd.nuget.model.spec.NuSpecReferenceGroup;
import org.jalrenor.repomd.nuget.odata.filter.NuGetByIdsFilter;
import org.junit.jupiter.api.Test;

class NuGetRulesTest {

    @Test
    void versionsCompareByNumbersAndAReleaseBeatsItsPrereleases() {
        // Version segments compare as numbers, so 10 beats 9. A plain string comparison would stop
        // at '1' against '9' and give the opposite sign.
        assertTrue(NuGetByIdsFilter.compareVersions("1.10.0", "1.9.0") > 0);
        // A missing trailing segment must count as zero for 1.0 and 1.0.0 to compare equal.
        assertEquals(0, NuGetByIdsFilter.compareVersions("1.0", "1.0.0"));
        // A release ranks above any prerelease of the same numbers, so 1.0.0 beats 1.0.0-rc.1.
        assertTrue(NuGetByIdsFilter.compareVersions("1.0.0", "1.0.0-rc.1") > 0);
        // Dot-separated prerelease parts also compare numerically, so beta.2 is below beta.10.
        assertTrue(NuGetByIdsFilter.compareVersions("1.0.0-beta.2", "1.0.0-beta.10") < 0);
        // A prerelease label that is a prefix of a longer one ranks lower.
        assertTrue(NuGetByIdsFilter.compareVersions("1.0.0-beta", "1.0.0-beta.1") < 0);
    }

    @Test
    void groupsOfReferencesAndEmptyGroupsAreReadAsSuch() throws Exception {
        // The nuspec mixes an unknown element with its own attribute and child, a grouped and an
        // ungrouped reference in one references list, and an empty dependency group, to show that
        // none of these breaks reading.
        NuSpecMetadata metadata = NuGetSpecReader.read(new ByteArrayInputStream(NuGetServerTest.zip("X.nuspec",
                "<package><metadata><id>X</id><version>1.0</version><unknown a=\"b\"><c/></unknown>"
                        + "<references><group targetFramework=\"net45\"><reference file=\"a.dll\"/></group>"
                        + "<reference file=\"b.dll\"/></references><dependencies><group/></dependencies></metadata></package>")));
        assertTrue(metadata.isValid());
        // The references list holds groups and plain references side by side in document order, so
        // the test casts by position.
        NuSpecReferenceGroup group = (NuSpecReferenceGroup) metadata.getReferences().get(0);
        assertEquals("net45", group.getTargetFramework());
        assertEquals("a.dll", group.getReferences().get(0).getFile());
        assertEquals("b.dll", ((NuSpecReference) metadata.getReferences().get(1)).getFile());
        // An empty group yields a null dependency list, not an empty one.
        assertNull(((NuSpecDependencyGroup) metadata.getDependencies().get(0)).getDependencies());
    }

    @Test
    void onlyANuspecAtTheRootCounts() throws Exception {
        // The same nuspec under a folder is ignored, which leaves the metadata invalid.
        byte[] nested = NuGetServerTest.zip("sub/X.nuspec", "<package><metadata><id>X</id><version>1.0</version></metadata></package>");
        assertFalse(NuGetSpecReader.read(new ByteArrayInputStream(nested)).isValid());
        // Bytes that are not a zip give invalid metadata instead of an exception.
        assertFalse(NuGetSpecReader.read(new ByteArrayInputStream("not a zip".getBytes())).isValid());
    }
}

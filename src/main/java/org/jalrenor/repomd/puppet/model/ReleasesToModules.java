/*
 * Turns a module's release index into a Modules page holding a single Module. Module-level fields
 * are taken from the release whose version equals the index's latest version, and every release is
 * summarized as a ReleaseMinor. A null index returns null, not an empty page, and the page's
 * pagination keeps its defaults.
 */
package org.jalrenor.repomd.puppet.model;

import java.util.ArrayList;
import java.util.List;

public class ReleasesToModules {

    public Modules convert(ReleaseIndex releaseIndex){
        if (releaseIndex == null) {
            return null;
        }

        Modules modules = new Modules();
        Module module = new Module();

        // An empty release list throws IndexOutOfBoundsException, because the orElse argument
        // releases.get(0) is evaluated before the search runs.
        List<IndexedRelease> releases = releaseIndex.getReleases();
        List<ReleaseMinor> releaseMinors = releasesToReleasesMinor(releases);

        // the release matching the latest version, or the first one if none matches
        IndexedRelease currentRelease = releases
                .stream()
                .filter(release -> release.getVersion().equals(releaseIndex.getLatestVersion()))
                .findFirst()
                .orElse(releases.get(0));

        if (currentRelease != null){
            module.setUri(currentRelease.getModule().getUri());
            module.setSlug(currentRelease.getModule().getSlug()); //its module slug, not release slug
            module.setName(currentRelease.getModule().getName());
            // Downloads, dates, support and grouping are copied from the current release alone;
            // they are not totals over all releases.
            module.setDownloads(currentRelease.getDownloads());
            module.setCreatedAt(currentRelease.getCreatedAt());
            module.setUpdatedAt(currentRelease.getUpdatedAt());
            module.setSupported(currentRelease.getSupported());
            module.setEndorsement(currentRelease.getEndorsement());
            module.setModuleGroup(currentRelease.getModuleGroup());
            module.setOwner(currentRelease.getModule().getOwner());
            //Note: Module has its own release instance, which holds the latest version, but in different role
            module.setCurrentRelease(currentRelease);
            module.setReleases(releaseMinors);
            module.setFeedbackScore(0);
            // The homepage and issues links are read from the current release's metadata, so that
            // release must carry metadata, as MetadataToRelease sets it.
            module.setHomepageUrl(currentRelease.getMetadata().getProjectPage());
            module.setIssuesUrl(currentRelease.getMetadata().getIssuesUrl());

            modules.getResults().add(module);
        }

        return modules;
    }

    /**
     * Copies only the summary fields, one entry per release in list order; downloads, tags and
     * metadata are left out.
     */
    private List<ReleaseMinor> releasesToReleasesMinor(List<IndexedRelease> releases) {
        List<ReleaseMinor> releaseMinors = new ArrayList<>();

        for (Release release : releases){
            ReleaseMinor releaseMinor = new ReleaseMinor();
            releaseMinor.setUri(release.getUri());
            releaseMinor.setSlug(release.getSlug());
            releaseMinor.setVersion(release.getVersion());
            releaseMinor.setSupported(release.getSupported());
            releaseMinor.setCreatedAt(release.getCreatedAt());
            releaseMinor.setDeletedAt(release.getDeletedAt());
            releaseMinor.setFileUri(release.getFileUri());
            releaseMinor.setFileSize(release.getFileSize());
            releaseMinors.add(releaseMinor);
        }

        return releaseMinors;
    }

}

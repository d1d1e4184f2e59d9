/*
 * Builds an IndexedRelease for one module artifact by joining its parsed metadata with attributes
 * from the provider and the artifact itself. The module name is split on hyphens: the first piece
 * becomes the owner and the second the module name, while every URI comes from PuppetUtils. Both
 * timestamps are stored as formatted text, and fields with no source here are set to null or zero.
 */
package org.jalrenor.repomd.puppet.model;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.puppet.common.ArtifactAttributesProvider;
import org.jalrenor.repomd.puppet.util.PuppetUtils;

public class MetadataToRelease {

    public IndexedRelease convert(ModuleMetadata moduleMetadata,
                                  ArtifactAttributesProvider provider,
                                  Artifact artifact) throws IOException {
        IndexedRelease indexedRelease = new IndexedRelease();

        Owner owner = new Owner();
        owner.setSlug(getAuthor(moduleMetadata.getName()));
        owner.setUri(PuppetUtils.getUserUri(getAuthor(moduleMetadata.getName())));
        owner.setUsername(getAuthor(moduleMetadata.getName()));
        owner.setGravatarId(null);

        ModuleMinor module = new ModuleMinor();

        module.setName(getModule(moduleMetadata.getName()));
        module.setUri(PuppetUtils.getModuleUri(moduleMetadata.getName()));
        module.setSlug(moduleMetadata.getName());
        module.setOwner(owner);

        indexedRelease.setModule(module);
        // The release slug is the full module name plus the version, so "puppetlabs-stdlib" at
        // 1.0.0 gives "puppetlabs-stdlib-1.0.0".
        indexedRelease.setSlug(moduleMetadata.getName() + "-" + moduleMetadata.getVersion());
        indexedRelease.setVersion(moduleMetadata.getVersion());
        indexedRelease.setUri(PuppetUtils.getReleaseUri(moduleMetadata.getName(), moduleMetadata.getVersion()));

        // without tags, the module name serves as the only tag
        if (moduleMetadata.getTags() == null){
            indexedRelease.setTags(Lists.newArrayList(getModule(moduleMetadata.getName())));
        }else{
            indexedRelease.setTags(moduleMetadata.getTags());
        }

        indexedRelease.setSupported(moduleMetadata.getSupported());
        indexedRelease.setEndorsement(moduleMetadata.getEndorsement());
        indexedRelease.setModuleGroup(moduleMetadata.getModuleGroup());
        indexedRelease.setFileMd5(provider.getMd5(artifact));
        indexedRelease.setFileSize(artifact.getLength());
        indexedRelease.setFileUri(PuppetUtils.getFileUri(moduleMetadata.getName(), moduleMetadata.getVersion()));
        indexedRelease.setMetadata(moduleMetadata);
        indexedRelease.setDownloads(provider.getDownloads(artifact));
        indexedRelease.setLicense(moduleMetadata.getLicense());
        indexedRelease.setValidationScore(0);

        // The provider's creation time goes through new Date(long), so it must be in epoch
        // milliseconds; the update time comes from the artifact's own last-modified value.
        indexedRelease.setCreatedAt(getDate(new Date(provider.getCreatedAt(artifact))));
        indexedRelease.setUpdatedAt(getDate(new Date(artifact.getLastModified())));

        indexedRelease.setDeletedAt(null);
        indexedRelease.setDeletedFor(null);

        indexedRelease.setChangelog(null);
        indexedRelease.setReadme(null);

        return indexedRelease;
    }

    /**
     * For "puppetlabs-stdlib" this returns "puppetlabs"; a name with no hyphen comes back whole,
     * because split then yields a single piece.
     */
    private String getAuthor(String moduleName) {
        return moduleName.split("-", 0)[0];
    }

    /**
     * Takes the second hyphen-separated piece, so "a-b-c" gives "b". A name without a hyphen, or
     * one ending in a single trailing hyphen such as "a-", throws ArrayIndexOutOfBoundsException,
     * since split with limit 0 drops trailing empty pieces.
     */
    private String getModule(String moduleName) {
        return moduleName.split("-", 0)[1];
    }

    private String getDate(Date date){
        // A new formatter on each call means no SimpleDateFormat instance, which is not
        // thread-safe, is shared. The text uses the JVM default time zone and ends with a numeric
        // offset such as +0100.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        return df.format(date);
    }
}

package org.talleto.host.nuget;

import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.jalrenor.repomd.nuget.NuGetWorkContext;
import org.jalrenor.repomd.nuget.odata.feed.Entry;
import org.jalrenor.repomd.nuget.odata.feed.PackageEntityV2;
import org.jalrenor.repomd.nuget.odata.feed.Properties;
import org.jalrenor.repomd.nuget.odata.filter.NuGetByIdsFilter;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.odata4j.producer.ODataProducer;
import org.odata4j.producer.inmemory.BeanBasedPropertyModel;
import org.odata4j.producer.inmemory.InMemoryProducer;
import org.talleto.host.FileArtifact;
import org.talleto.host.HostUser;
import org.talleto.host.HostWorkContext;
import org.talleto.host.Storage;

/**
 * Server stand-in: the NuGet work context. The OData producer is an in-memory one over the stored
 * packages (every *.nupkg with nuget.id), its properties taken from the nuget.* attributes.
 */
public class NuGetHostContext extends HostWorkContext implements NuGetWorkContext {

    public NuGetHostContext(Storage storage, String repoKey, HostUser user) {
        super(storage, repoKey, user);
    }

    /** The entity set "Packages" (type V2FeedPackage, key Id and Version) of the packages the filter keeps. */
    @Override
    public ODataProducer getODataProducer(Predicate<PackageEntityV2> filter) {
        InMemoryProducer producer = new InMemoryProducer("NuGetGallery");
        producer.register(Entry.class, new BeanBasedPropertyModel(PackageEntityV2.class), "Packages", "V2FeedPackage",
                () -> {
                    List<Entry> kept = new ArrayList<>();
                    for (Entry entry : packages()) {
                        if (filter.apply(entry)) {
                            kept.add(entry);
                        }
                    }
                    return kept;
                }, "Id", "Version");
        return producer;
    }

    /** All stored packages, the latest (release) version of each id marked. */
    private List<Entry> packages() {
        Storage storage = getStorage();
        List<Entry> entries = new ArrayList<>();
        Map<String, Entry> latest = new HashMap<>();
        Map<String, Entry> absoluteLatest = new HashMap<>();
        for (FileArtifact file : storage.findByName(getRepoKey(), "", "*.nupkg")) {
            Map<String, List<String>> attributes = storage.attributes(getRepoKey(), file.getPath());
            if (first(attributes, "id") == null || first(attributes, "version") == null) {
                continue;
            }
            Entry entry = new Entry(properties(file, attributes));
            entries.add(entry);
            String id = entry.getLowerCaseId();
            if (newer(entry, absoluteLatest.get(id))) {
                absoluteLatest.put(id, entry);
            }
            if (!entry.getIsPrerelease() && newer(entry, latest.get(id))) {
                latest.put(id, entry);
            }
        }
        latest.values().forEach(entry -> entry.setLatestVersion(true));
        absoluteLatest.values().forEach(entry -> entry.setAbsoluteLatestVersion(true));
        return entries;
    }

    private static boolean newer(Entry entry, Entry than) {
        return than == null || NuGetByIdsFilter.compareVersions(entry.getVersion(), than.getVersion()) > 0;
    }

    private static Properties properties(FileArtifact file, Map<String, List<String>> attributes) {
        Properties p = new Properties();
        p.setId(first(attributes, "id"));
        p.setVersion(first(attributes, "version"));
        p.setNormalizedVersion(first(attributes, "version"));
        p.setTitle(first(attributes, "title"));
        p.setSummary(first(attributes, "summary"));
        p.setAuthors(first(attributes, "authors"));
        p.setCopyright(first(attributes, "copyright"));
        p.setDescription(first(attributes, "description"));
        p.setReleaseNotes(first(attributes, "releaseNotes"));
        p.setProjectUrl(first(attributes, "projectUrl"));
        p.setIconUrl(first(attributes, "iconUrl"));
        p.setLicenseUrl(first(attributes, "licenseUrl"));
        p.setTags(first(attributes, "tags"));
        p.setLanguage(first(attributes, "language"));
        p.setRequireLicenseAcceptance("true".equals(first(attributes, "requireLicenseAcceptance")));
        List<String> dependencies = attributes.get("nuget.dependency");
        p.setDependencies(dependencies == null ? "" : String.join("|", new TreeSet<>(dependencies)));
        p.setPackageHash(first(attributes, "digest"));
        p.setPackageHashAlgorithm("SHA512");
        p.setPackageSize(file.getLength());
        String lastModified = new LocalDateTime(file.getLastModified(), DateTimeZone.UTC).toString();
        p.setCreated(lastModified);
        p.setPublished(lastModified);
        p.setLastUpdated(lastModified);
        return p;
    }

    private static String first(Map<String, List<String>> attributes, String name) {
        List<String> values = attributes.get("nuget." + name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }
}

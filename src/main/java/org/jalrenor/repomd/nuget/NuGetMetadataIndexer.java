/*
 * Turns add events for NuGet packages into repository attributes that describe each package. index
 * puts the repo's work context into system mode and clears it in a finally block, so a failure
 * cannot leave system mode set. For each Add event, indexArtifact extracts nuspec metadata with
 * one shared extractor. When that metadata is valid, it writes scalar nuget.* attributes, a Base64
 * SHA-512 digest of the package bytes, and multi-valued dependency, reference and framework
 * attributes. A failure on one artifact is logged and the remaining events are still processed.
 */
package org.jalrenor.repomd.nuget;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.IndexEvent;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.RepoMetadataIndexer;
import org.jalrenor.repomd.nuget.model.spec.NuSpecDependency;
import org.jalrenor.repomd.nuget.model.spec.NuSpecDependencyGroup;
import org.jalrenor.repomd.nuget.model.spec.NuSpecFrameworkAssembly;
import org.jalrenor.repomd.nuget.model.spec.NuSpecMetadata;
import org.jalrenor.repomd.nuget.model.spec.NuSpecReference;
import org.jalrenor.repomd.nuget.model.spec.NuSpecReferenceGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NuGetMetadataIndexer implements RepoMetadataIndexer<NuGetWorkContext, IndexEvent> {
  private static final Logger log = LoggerFactory.getLogger(NuGetWorkContext.class);

  /**
   * Index {@link org.jalrenor.repomd.nuget.NuGetWorkContext} repo.
   *
   * @param repo    Attribute repository to index
   * @param indexEvents Events triggering the indexing
   */
  @Override
  public void index(Repo<NuGetWorkContext> repo, IndexEvent[] indexEvents) {
    repo.getWorkContext().setSystem();
    try {
      indexAsSystem(repo, indexEvents);
    } finally {
      repo.getWorkContext().unsetSystem();
    }
  }

  private void indexAsSystem(Repo<NuGetWorkContext> repo, IndexEvent[] indexEvents) {
    // A null array means there is nothing to do; an empty array just loops zero times.
    if (indexEvents == null) {
      log.debug("Skipping NuGet metadata indexing, events list is null");
      return;
    }

    // One extractor instance serves every event in this batch.
    NuGetMetadataExtractor extractor = new NuGetMetadataExtractor();
    for (IndexEvent indexEvent : indexEvents) {
      // If add event, then index metadata
      if (indexEvent instanceof IndexEvent.Add) {
        try {
          indexArtifact(repo, extractor, indexEvent);
        } catch (Exception e) {
          log.error("Error during NuGet package extraction: " + e.getMessage(), e);
        }
      }
    }
  }

  private void indexArtifact(Repo<NuGetWorkContext> repo, NuGetMetadataExtractor extractor,
      IndexEvent indexEvent) {
    Artifact artifact = indexEvent.getArtifact();
    String path = artifact.getPath();
    // Extract nuspec
    NuSpecMetadata nuSpecMetadata = extractor.extract(repo, artifact);

    // Validate nuspec
    if(nuSpecMetadata.isValid()) {
        // This method writes no attribute at all for a nuspec that fails validation.
        log.info("Indexing NuGet metadata for repo '{}' on path '{}'", repo.getId(), path);

        // Save mandatory attributes
        repo.setAttribute(path, "nuget.id", nuSpecMetadata.getId());
        // Id and version are written first, before anything that might throw further down.
        repo.setAttribute(path, "nuget.version", nuSpecMetadata.getVersion());

        // Save optional attributes
        repo.setAttribute(path, "nuget.title", nuSpecMetadata.getTitle());
        // These setAttribute calls run unconditionally, so a missing optional field is passed on
        // as whatever its getter returns, possibly null.
        repo.setAttribute(path, "nuget.authors", nuSpecMetadata.getAuthors());
        repo.setAttribute(path, "nuget.summary", nuSpecMetadata.getSummary());
        repo.setAttribute(path, "nuget.copyright", nuSpecMetadata.getCopyright());
        repo.setAttribute(path, "nuget.releaseNotes", nuSpecMetadata.getReleaseNotes());
        repo.setAttribute(path, "nuget.owners", nuSpecMetadata.getOwners());
        repo.setAttribute(path, "nuget.description", nuSpecMetadata.getDescription());
        repo.setAttribute(path, "nuget.requireLicenseAcceptance", nuSpecMetadata.isRequireLicenseAcceptance());
        repo.setAttribute(path, "nuget.projectUrl", nuSpecMetadata.getProjectUrl());
        repo.setAttribute(path, "nuget.iconUrl", nuSpecMetadata.getIconUrl());
        repo.setAttribute(path, "nuget.licenseUrl", nuSpecMetadata.getLicenseUrl());
        repo.setAttribute(path, "nuget.tags", nuSpecMetadata.getTags());
        repo.setAttribute(path, "nuget.language", nuSpecMetadata.getLanguage());

        // Calculate digest
        addDigest(repo, path);

        // Save dependencies and dependency groups
        addDependencies(repo, path, nuSpecMetadata);

        // Save references and references groups
        addReferences(repo, path, nuSpecMetadata);

        // Save framework assemblies
        addFrameworks(repo, path, nuSpecMetadata);
    }
  }

  /**
   * Reads the stored package back through repo.read and hashes the whole stream with SHA-512. The
   * 64-byte hash is stored under nuget.digest as unchunked Base64 text, which is 88 characters
   * including padding.
   */
  private void addDigest(Repo<NuGetWorkContext> repo, String path) {
    // The stream is declared outside the try so the finally can close it; closeQuietly accepts
    // null if read fails before assignment.
    InputStream nuPkgInputStream = null;
    try {
      nuPkgInputStream = repo.read(path);
      // Base64 output is pure ASCII, so decoding it as UTF-8 gives the same characters.
      String digest = new String(Base64.encodeBase64(DigestUtils.sha512(nuPkgInputStream)), "utf-8");
      repo.setAttribute(path, "nuget.digest", digest);
    } catch (IOException e) {
      // An I/O failure skips only the digest, because the scalar attributes are already written.
      // The stack trace is logged only at debug level.
      log.error("Error while calculating the digest of the NuPkg file '{}'", path);
      log.debug("Error while calculating the digest of the NuPkg file '" + path + "'", e);
    } finally {
      IOUtils.closeQuietly(nuPkgInputStream);
    }
  }

  /**
   * Flattens the nuspec's mixed list of plain dependencies and dependency groups into
   * id:version:framework strings, stored as the multi-valued nuget.dependency attribute. For
   * example, plain Foo 1.0 becomes Foo:1.0:, the same dependency inside a net45 group becomes
   * Foo:1.0:net45, and a childless net45 group becomes ::net45.
   */
  private void addDependencies(Repo<NuGetWorkContext> repo, String path, NuSpecMetadata nuSpecMetadata) {
    // The list is untyped because it can hold both NuSpecDependency and NuSpecDependencyGroup
    // elements; elements of any other type are ignored.
    List<?> dependencies = nuSpecMetadata.getDependencies();
    // Verify list not null or empty
    if(dependencies == null || dependencies.isEmpty()) return;
    // Using a set drops duplicates, so a dependency listed twice in the same group is stored once.
    Set<String> values = Sets.newHashSet();
    // For each element, attach to dep list
    for (Object dependency : dependencies) {
      if(dependency instanceof NuSpecDependency) {
        // Save dependencies without groups
        NuSpecDependency nuSpecDependency = (NuSpecDependency) dependency;
        values.add(getDependencyValue(nuSpecDependency, ""));
      }
      else if(dependency instanceof NuSpecDependencyGroup) {
        // Save dependencies that belong to a group
        NuSpecDependencyGroup nuSpecDependencyGroup = (NuSpecDependencyGroup) dependency;
        List<NuSpecDependency> groupDependencies = nuSpecDependencyGroup.getDependencies();
        // GroupConverter leaves this list null for a group element with no children, and that case
        // is recorded as a bare framework. A group with an empty but non-null list adds nothing.
        if(groupDependencies == null) {
          // If no dependencies, just add the group level dependency
          values.add("::" + nuSpecDependencyGroup.getTargetFramework());
          continue;
        }
        // Otherwise, append the dependencies with the target framework
        for (NuSpecDependency nuSpecDependency : groupDependencies) {
          values.add(getDependencyValue(nuSpecDependency, nuSpecDependencyGroup.getTargetFramework()));
        }
      }
    }
    // This check avoids writing an empty attribute when no element yielded a value.
    if(!values.isEmpty()) {
      repo.setAttributes(path, "nuget.dependency", values.toArray());
    }
  }

  /**
   * A null id, version or framework becomes an empty string, so the result always has exactly two
   * colons; Foo with a null version and no framework gives Foo::.
   */
  private String getDependencyValue(NuSpecDependency nuSpecDependency, String targetFramework) {
    targetFramework = targetFramework != null ? targetFramework : "";
    String depId = nuSpecDependency.getId() != null ? nuSpecDependency.getId() : "";
    String depVersion = nuSpecDependency.getVersion() != null ? nuSpecDependency.getVersion() : "";
    return depId + ":" + depVersion + ":" + targetFramework;
  }

  /**
   * Collects the file names of plain references and of every reference group into nuget.reference.
   * Unlike dependencies, the group's target framework is not recorded, and a group with a null
   * list contributes nothing.
   */
  private void addReferences(Repo<NuGetWorkContext> repo, String path, NuSpecMetadata nuSpecMetadata) {
    List<?> references = nuSpecMetadata.getReferences();
    if(references == null || references.isEmpty()) return;

    Set<String> values = Sets.newHashSet();
    // For each element, attach to ref list
    for (Object reference : references) {
      if(reference instanceof NuSpecReference) {
        // Save references without groups
        NuSpecReference nuSpecReference = (NuSpecReference) reference;
        values.add(nuSpecReference.getFile());
      }
      else if(reference instanceof NuSpecReferenceGroup) {
        // Save references that belong to a group
        NuSpecReferenceGroup nuSpecReferenceGroup = (NuSpecReferenceGroup) reference;
        List<NuSpecReference> groupReferences = nuSpecReferenceGroup.getReferences();
        if(groupReferences == null) continue;
        for (NuSpecReference nuSpecReference : groupReferences) {
          values.add(nuSpecReference.getFile());
        }
      }
    }
    if(!values.isEmpty()) {
      repo.setAttributes(path, "nuget.reference", values.toArray());
    }
  }

  /**
   * Stores each framework assembly under nuget.frameworks as name:targetFramework, or as just the
   * name when the framework is blank. For example, System.Web with net40 gives System.Web:net40,
   * and with a whitespace-only framework gives System.Web.
   */
  private void addFrameworks(Repo<NuGetWorkContext> repo, String path, NuSpecMetadata nuSpecMetadata) {
    List<NuSpecFrameworkAssembly> frameworkAssemblies = nuSpecMetadata.getFrameworkAssemblies();
    if(frameworkAssemblies == null || frameworkAssemblies.isEmpty()) return;
    Set<String> values = Sets.newHashSet();
    for (NuSpecFrameworkAssembly frameworkAssembly : frameworkAssemblies) {
      values.add(getFrameworkValue(frameworkAssembly));
    }
    if(!values.isEmpty()) {
      repo.setAttributes(path, "nuget.frameworks", values.toArray());
    }
  }

  private String getFrameworkValue(NuSpecFrameworkAssembly frameworkAssembly) {
    String assemblyName = frameworkAssembly.getAssemblyName();
    String targetFramework = frameworkAssembly.getTargetFramework();
    return StringUtils.isNotBlank(targetFramework) ? assemblyName + ":" + targetFramework : assemblyName;
  }
}

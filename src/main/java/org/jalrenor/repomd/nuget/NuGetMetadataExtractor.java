package org.jalrenor.repomd.nuget;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.PackageMetadataExtractor;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.nuget.helper.NuGetSpecReader;
import org.jalrenor.repomd.nuget.model.spec.NuSpecMetadata;

/**
 * Reads the nuspec of a stored package. Never returns null: a package without a readable nuspec
 * gives an empty, invalid metadata object.
 */
public class NuGetMetadataExtractor
    implements PackageMetadataExtractor<NuGetWorkContext, NuSpecMetadata, Artifact> {

  @Override
  public NuSpecMetadata extract(Repo<NuGetWorkContext> repo, Artifact artifact) {
    InputStream nupkg = repo.read(artifact.getPath());
    try {
      return NuGetSpecReader.read(nupkg);
    } finally {
      IOUtils.closeQuietly(nupkg);
    }
  }
}

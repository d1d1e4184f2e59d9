package org.jalrenor.repomd.nuget;

import com.google.common.base.Predicate;

import org.jalrenor.repomd.WorkContext;
import org.jalrenor.repomd.nuget.odata.feed.PackageEntityV2;
import org.odata4j.producer.ODataProducer;

/**
 * Work context of a NuGet repository: the host gives the OData producer over the stored packages
 * and the absolute URL the feed is served under.
 */
public interface NuGetWorkContext extends WorkContext {

  /**
   * @param filter keeps the packages the feed may show
   * @return a producer with the entity set "Packages" over the stored packages that pass the filter
   */
  ODataProducer getODataProducer(Predicate<PackageEntityV2> filter);

  /**
   * @return the absolute URL of the feed, without a trailing slash
   */
  String getBaseUrl();
}

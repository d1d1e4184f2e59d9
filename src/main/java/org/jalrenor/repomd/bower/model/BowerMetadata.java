package org.jalrenor.repomd.bower.model;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.jalrenor.repomd.PackageMetadata;

/**
 * The name and version read from a package's bower.json.
 */
public class BowerMetadata implements PackageMetadata {
    public String name;
    public String version;

    @JsonIgnore
    public boolean isValid() {
        return StringUtils.isNotBlank(name) && StringUtils.isNotBlank(version);
    }
}

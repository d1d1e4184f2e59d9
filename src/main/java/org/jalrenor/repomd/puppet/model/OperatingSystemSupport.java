/*
 * Holds one operating system together with its supported release versions. These are written under
 * the keys operatingsystem and operatingsystemrelease, in that order, and null values are still
 * emitted because inclusion is ALWAYS.
 */
package org.jalrenor.repomd.puppet.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonPropertyOrder({"operatingsystem", "operatingsystemrelease"})
@JsonSerialize(include = JsonSerialize.Inclusion.ALWAYS)
public class OperatingSystemSupport {

    @JsonProperty("operatingsystem")
    private String operatingSystem;

    // No empty-list default is applied here, so this stays null until set, unlike the result lists
    // in Modules and Releases.
    @JsonProperty("operatingsystemrelease")
    private List<String> operatingSystemRelease;

    public String getOperatingSystem() {
        return operatingSystem;
    }

    public void setOperatingSystem(String operatingSystem) {
        this.operatingSystem = operatingSystem;
    }

    public List<String> getOperatingSystemRelease() {
        return operatingSystemRelease;
    }

    public void setOperatingSystemRelease(List<String> operatingSystemRelease) {
        this.operatingSystemRelease = operatingSystemRelease;
    }

}

package org.talleto.addon;

import java.util.Map;

/**
 * Stand-in for an installed add-on entry: a name, its properties and a state that starts as
 * NOT_LICENSED and is never null.
 */
public class AddonInfo implements Comparable<AddonInfo> {

    private final String addonName;
    private final Map<String, String> properties;
    private AddonState addonState = AddonState.NOT_LICENSED;

    public AddonInfo(String addonName, Map<String, String> properties) {
        this.addonName = addonName;
        this.properties = properties;
    }

    public String getAddonName() {
        return addonName;
    }

    public AddonState getAddonState() {
        return addonState;
    }

    public void setAddonState(AddonState addonState) {
        this.addonState = addonState;
    }

    public String getAddonProperty(String propertyName) {
        return properties.get(propertyName);
    }

    @Override
    public int compareTo(AddonInfo other) {
        return addonName.compareTo(other.addonName);
    }
}

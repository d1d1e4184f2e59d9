package org.talleto.addon;

/**
 * Stand-in for the add-on types the manager asks about.
 */
public enum AddonType {
    AOL("aol");

    private final String addonName;

    AddonType(String addonName) {
        this.addonName = addonName;
    }

    public String getAddonName() {
        return addonName;
    }
}

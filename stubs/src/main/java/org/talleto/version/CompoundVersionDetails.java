package org.talleto.version;

/**
 * Stand-in for the server's version details.
 */
public class CompoundVersionDetails {

    private final String versionName;

    public CompoundVersionDetails(String versionName) {
        this.versionName = versionName;
    }

    public String getVersionName() {
        return versionName;
    }
}

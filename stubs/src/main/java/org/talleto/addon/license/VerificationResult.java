package org.talleto.addon.license;

/**
 * Stand-in for the result of a licence or cluster check.
 */
public enum VerificationResult {
    valid("Valid."),
    error("The licence could not be read."),
    invalidKey("Invalid licence key."),
    noLicense("No licence installed."),
    converting("A cluster member is converting."),
    notSameVersion("Cluster members run different versions."),
    runningModeConflict("Cluster members run in different modes."),
    haConfiguredNotHaLicense("A cluster is configured without a cluster licence."),
    duplicateServerIds("Another member has the same server id."),
    duplicateLicense("Another member uses the same licence.");

    private final String message;

    VerificationResult(String message) {
        this.message = message;
    }

    public boolean isValid() {
        return this == valid;
    }

    public String showMassage() {
        return message;
    }

    /** The first result that is not valid, otherwise valid. */
    public static VerificationResult and(VerificationResult... results) {
        for (VerificationResult result : results) {
            if (!result.isValid()) {
                return result;
            }
        }
        return valid;
    }
}

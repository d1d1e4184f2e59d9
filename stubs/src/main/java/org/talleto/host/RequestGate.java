package org.talleto.host;

/**
 * Server stand-in: the check every request addressed to a repository passes first, with that
 * repository's configured type (lower case). The server's start hands in the add-on manager's
 * licence check.
 */
public interface RequestGate {

    /**
     * @return null to go on, or the answer to give instead
     */
    Refusal check(String repoType);

    /** The answer a refused request gets: its status and reason. */
    final class Refusal {
        private final int status;
        private final String reason;

        public Refusal(int status, String reason) {
            this.status = status;
            this.reason = reason;
        }

        public int getStatus() {
            return status;
        }

        public String getReason() {
            return reason;
        }
    }
}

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

    record Refusal(int status, String reason) {
    }
}

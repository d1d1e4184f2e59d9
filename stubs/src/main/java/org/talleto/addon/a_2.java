package org.talleto.addon;

/**
 * Stand-in for the licence cutoff holder: the cutoff is 0, so no licence expiry is after it.
 */
final class a_2 {

    public static final long a = 0L;

    private a_2() {
    }
}

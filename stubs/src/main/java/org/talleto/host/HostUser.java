package org.talleto.host;

/**
 * Server stand-in: a signed-in user or the anonymous user. Everyone may read; the anonymous user
 * may not write or delete.
 */
public class HostUser {

    public static final HostUser ANONYMOUS = new HostUser("anonymous", false, true);

    private final String name;
    private final boolean admin;
    private final boolean anonymous;

    public HostUser(String name, boolean admin, boolean anonymous) {
        this.name = name;
        this.admin = admin;
        this.anonymous = anonymous;
    }

    public String getName() {
        return name;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public boolean canWrite() {
        return !anonymous;
    }

    /** Role `user` for everyone, `admin` for admins. */
    public boolean isInRole(String role) {
        return "user".equals(role) || ("admin".equals(role) && admin);
    }

    @Override
    public String toString() {
        return name;
    }
}

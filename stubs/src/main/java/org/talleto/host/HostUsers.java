package org.talleto.host;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Server stand-in for sign-in: HTTP Basic against the configured users, or a token this class
 * issued. No header means the anonymous user.
 */
public class HostUsers {

    private final HostSettings settings;
    private final Map<String, HostUser> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public HostUsers(HostSettings settings) {
        this.settings = settings;
    }

    public static class UnauthorizedException extends RuntimeException {
        public UnauthorizedException(String message) {
            super(message);
        }
    }

    /** The user named by an Authorization header; bad credentials throw UnauthorizedException. */
    public HostUser authenticate(String authorization) {
        if (authorization == null || authorization.isBlank()) {
            return HostUser.ANONYMOUS;
        }
        String[] parts = authorization.trim().split("\\s+", 2);
        if (parts.length == 2 && parts[0].equalsIgnoreCase("Basic")) {
            String decoded;
            try {
                decoded = new String(Base64.getDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                throw new UnauthorizedException("Bad credentials");
            }
            int colon = decoded.indexOf(':');
            HostUser user = colon < 0 ? null : login(decoded.substring(0, colon), decoded.substring(colon + 1));
            if (user == null) {
                throw new UnauthorizedException("Bad credentials");
            }
            return user;
        }
        if (parts.length == 2 && parts[0].equalsIgnoreCase("Bearer")) {
            HostUser user = userForToken(parts[1]);
            if (user == null) {
                throw new UnauthorizedException("Bad token");
            }
            return user;
        }
        throw new UnauthorizedException("Unsupported authorization");
    }

    /** The configured user with that password, else null. */
    public HostUser login(String name, String password) {
        String expected = settings.users().get(name);
        if (expected == null || !expected.equals(password)) {
            return null;
        }
        return new HostUser(name, settings.admins().contains(name), false);
    }

    public String issueToken(HostUser user) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.put(token, user);
        return token;
    }

    /** The user a token was issued to, or null. */
    public HostUser userForToken(String token) {
        return token == null ? null : tokens.get(token);
    }
}

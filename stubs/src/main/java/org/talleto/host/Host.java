package org.talleto.host;

import java.util.List;

/**
 * Server stand-in: what every request handler of the server shares, and the first steps of every
 * request (find the repository, the licence check, sign-in).
 */
public class Host {

    private final HostSettings settings;
    private final Storage storage;
    private final HostUsers users;
    private final RequestGate gate;
    private final List<HostFormat> formats;

    public Host(HostSettings settings, RequestGate gate, List<HostFormat> formats) {
        this.settings = settings;
        this.formats = formats;
        this.storage = new Storage(settings, formats);
        this.users = new HostUsers(settings);
        this.gate = gate;
    }

    public HostSettings settings() {
        return settings;
    }

    public Storage storage() {
        return storage;
    }

    public HostUsers users() {
        return users;
    }

    public List<HostFormat> formats() {
        return formats;
    }

    /** Why a request is refused before any format code runs. */
    public static class Refused extends Exception {
        public final int status;
        public final boolean challenge;

        public Refused(int status, String message, boolean challenge) {
            super(message);
            this.status = status;
            this.challenge = challenge;
        }
    }

    /**
     * The repository key a path names: "/key/..." for generic requests, "/api/type/key/..." for
     * REST requests; null when it names none.
     */
    public static String repoKeyOf(String path, boolean api) {
        String[] segments = Storage.normalize(path).split("/");
        int index = api ? 2 : 0;
        if (api && (segments.length < 1 || !"api".equals(segments[0]))) {
            return null;
        }
        if (segments.length <= index || segments[index].isEmpty()) {
            return null;
        }
        String key = segments[index];
        int matrix = key.indexOf(';');
        return matrix < 0 ? key : key.substring(0, matrix);
    }

    /** The package type a REST path "/api/type/key/..." names, or null. */
    public static String apiTypeOf(String path) {
        String[] segments = Storage.normalize(path).split("/");
        return segments.length > 1 && "api".equals(segments[0]) ? segments[1] : null;
    }

    /**
     * Finds the repository (404 for an unknown key), runs the licence check with its configured
     * type, then signs the caller in (401 for bad credentials). A REST path of another package
     * type than the repository's is not found either.
     */
    public HostCall admit(String repoKey, String apiType, String authorization, String baseUrl) throws Refused {
        if (repoKey != null) {
            String type = storage.typeOf(repoKey);
            if (type == null) {
                throw new Refused(404, "Repository " + repoKey + " not found", false);
            }
            RequestGate.Refusal refusal = gate.check(type);
            if (refusal != null) {
                throw new Refused(refusal.getStatus(), refusal.getReason(), false);
            }
            if (apiType != null && !apiType.equals(type)) {
                throw new Refused(404, "Repository " + repoKey + " is not a " + apiType + " repository", false);
            }
        }
        try {
            return new HostCall(this, users.authenticate(authorization), baseUrl);
        } catch (HostUsers.UnauthorizedException e) {
            throw new Refused(401, e.getMessage(), true);
        }
    }
}

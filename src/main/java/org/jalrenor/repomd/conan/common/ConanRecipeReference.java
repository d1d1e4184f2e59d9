/*
 * Immutable value holding the four parts of a Conan recipe reference, created only through static
 * factories because the constructor is private. fromPath and fromReference both pass through
 * fromIdentifiers, so every instance has passed its non-empty checks. fromPath reads a slash path
 * in user/name/version/channel order, and fromReference parses the name/version@user/channel
 * string with a named-group regex. toString renders that string form again.
 */
package org.jalrenor.repomd.conan.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jalrenor.repomd.conan.v2.rest.model.ConanPackageModel;

/**
 * Represents conan recipe reference <code>&lt;package&gt;/&lt;version&gt;@&lt;user&gt;/&lt;channel&gt;.</code>
 */
public class ConanRecipeReference {

    private final String name;
    private final String version;
    private final String user;
    private final String channel;

    /**
     * No part may contain '*' or '?', and the channel also rejects '#', so a revision-suffixed
     * string such as "zlib/1.2@u/c#abc" does not match.
     */
    private static final Pattern CONAN_RECIPE_REF_PATTERN =
            Pattern.compile("^(?<package>[^*?]+)/(?<version>[^*?]+)@(?<user>[^*?]+)/(?<channel>[^*#?]+)$");

    private ConanRecipeReference(String name, String version, String user, String channel) {
        this.name = name;
        this.version = version;
        this.user = user;
        this.channel = channel;
    }

    /**
     * Create recipe reference from user, name, version and channel identifiers.
     */
    public static ConanRecipeReference fromIdentifiers(String user, String name, String version, String channel) {
        requireNonBlank(name, "name is required");
        requireNonBlank(version, "version is required");
        requireNonBlank(user, "user is required");
        requireNonBlank(channel, "channel is required");
        return new ConanRecipeReference(name, version, user, channel);
    }

    /**
     * Create a recipe reference from a common conan path &lt;user&gt;/&lt;package&gt;/&lt;version&gt;/&lt;channel&gt;.
     */
    public static ConanRecipeReference fromPath(String path) {
        // With limit 5, anything after the fourth segment stays in parts[4] and is ignored, so
        // "u/pkg/1.0/stable/rRev/export" gives pkg/1.0@u/stable. Trailing empty parts are kept, so
        // "u/pkg/1.0/" has an empty channel that fromIdentifiers rejects.
        String[] parts = path.split("/", 5);
        if (parts.length < 4) {
            throw new IllegalArgumentException("Invalid conan recipe path: " + path);
        }
        // The arguments are passed in path order (user first), which is the order fromIdentifiers
        // expects.
        return fromIdentifiers(parts[0], parts[1], parts[2], parts[3]);
    }

    /**
     * Create recipe reference from its string representation <code>&lt;package&gt;/&lt;version&gt;@&lt;user&gt;/&lt;channel&gt;.</code>
     */
    public static ConanRecipeReference fromReference(String reference) {
        Matcher matcher = CONAN_RECIPE_REF_PATTERN.matcher(reference);
        // The ^ and $ anchors make find() test the whole string here, in the same way as matches()
        // in isValidReference.
        if (matcher.find()) {
            return fromIdentifiers(
                    matcher.group("user"),
                    matcher.group("package"),
                    matcher.group("version"),
                    matcher.group("channel")
            );
        }
        throw new IllegalArgumentException("Invalid conan recipe reference: " + reference);
    }

    /**
     * Check if the given string represents a valid conan recipe reference.
     */
    public static boolean isValidReference(String reference) {
        return CONAN_RECIPE_REF_PATTERN.matcher(reference).matches();
    }

    /**
     * Get a conan package model with name, version, user and channel of this reference.
     */
    public ConanPackageModel getConanPackageModel() {
        // Only these four fields are set on the builder; no revision or package id is set.
        return ConanPackageModel.builder().packageName(name).version(version).user(user).channel(channel).build();
    }

    public String getName() {
        return this.name;
    }

    public String getVersion() {
        return this.version;
    }

    public String getUser() {
        return this.user;
    }

    public String getChannel() {
        return this.channel;
    }

    /**
     * Returns recipe reference string <code>&lt;package&gt;/&lt;version&gt;@&lt;user&gt;/&lt;channel&gt;.</code>
     */
    @Override
    public String toString() {
        return String.format("%s/%s@%s/%s", this.name, this.version, this.user, this.channel);
    }

    /**
     * Only null and empty strings are rejected; a value made only of spaces passes.
     */
    private static void requireNonBlank(String value, String message) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
    }
}

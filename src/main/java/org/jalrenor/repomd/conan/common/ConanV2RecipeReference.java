/*
 * Immutable Conan recipe reference of the form name/version@user/channel#rrev, built either from
 * its five parts or by parsing that string form. Both factories end in fromIdentifiers, which
 * rejects null or empty parts, and toString writes the same layout back. getConanPackageModel
 * copies the five parts into a new package model.
 */
package org.jalrenor.repomd.conan.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jalrenor.repomd.conan.v2.rest.model.ConanPackageModel;

public class ConanV2RecipeReference {
    private static final Pattern CONAN_RECIPE_REF_PATTERN = Pattern.compile("^(?<package>[^*?]+)/(?<version>[^*?]+)@(?<user>[^*?]+)/(?<channel>[^*?]+)#(?<rrev>[^*?]+)$");

    private final String name;
    private final String version;
    private final String user;
    private final String channel;
    private final String rRev;

    private ConanV2RecipeReference(String name, String version, String user, String channel, String rRev) {
        this.name = name;
        this.version = version;
        this.user = user;
        this.channel = channel;
        this.rRev = rRev;
    }

    /**
     * The parameter order starts with user, unlike the constructor, which starts with name, so
     * callers must pass user first.
     */
    public static ConanV2RecipeReference fromIdentifiers(String user, String name, String version, String channel, String rRev) {
        requireNonBlank(name, "name is required");
        requireNonBlank(version, "version is required");
        requireNonBlank(user, "user is required");
        requireNonBlank(channel, "channel is required");
        requireNonBlank(rRev, "rRev is required");

        return new ConanV2RecipeReference(name, version, user, channel, rRev);
    }

    public static ConanV2RecipeReference fromReference(String reference) {
        Matcher matcher = CONAN_RECIPE_REF_PATTERN.matcher(reference);
        // The ^ and $ anchors make find require the whole string to match; any other input throws
        // IllegalArgumentException.
        if (matcher.find()) {
            return fromIdentifiers(
                    matcher.group("user"),
                    matcher.group("package"),
                    matcher.group("version"),
                    matcher.group("channel"),
                    matcher.group("rrev")
            );
        }
        throw new IllegalArgumentException("Invalid conan v2 recipe reference: " + reference);
    }

    public ConanPackageModel getConanPackageModel() {
        // Builds a new model on each call and sets only the recipe coordinates; package id and
        // package revision are not set here.
        return ConanPackageModel.builder()
                .packageName(name)
                .version(version)
                .user(user)
                .channel(channel)
                .rRev(rRev)
                .build();
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getUser() {
        return user;
    }

    public String getChannel() {
        return channel;
    }

    public String getRRev() {
        return rRev;
    }

    @Override
    public String toString() {
        // Rebuilds the string form, e.g. zlib/1.3@u/stable#abc.
        return String.format("%s/%s@%s/%s#%s", name, version, user, channel, rRev);
    }

    private static void requireNonBlank(String value, String message) {
        // Only null and empty strings are rejected; a whitespace-only value passes.
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
    }
}

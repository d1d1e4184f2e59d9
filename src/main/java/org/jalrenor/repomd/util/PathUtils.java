package org.jalrenor.repomd.util;

import java.util.Arrays;

/**
 * Helpers for repository paths, which use '/' as separator. A null path gives null.
 */
public class PathUtils {

    public static String addTrailingSlash(String path) {
        if (path == null || path.endsWith("/")) {
            return path;
        }
        return path + "/";
    }

    public static String trimLeadingSlashes(String path) {
        if (path == null) {
            return null;
        }
        int start = 0;
        while (start < path.length() && path.charAt(start) == '/') {
            start++;
        }
        return path.substring(start);
    }

    public static String trimTrailingSlashes(String path) {
        if (path == null) {
            return null;
        }
        int end = path.length();
        while (end > 0 && path.charAt(end - 1) == '/') {
            end--;
        }
        return path.substring(0, end);
    }

    public static String trimSlashes(String path) {
        return trimTrailingSlashes(trimLeadingSlashes(path));
    }

    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The last element; a trailing '/' is ignored.
     */
    public static String getLastPathElement(String path) {
        return getFileName(trimTrailingSlashes(path));
    }

    /**
     * "a/b/c" gives "a/b"; an element at the root gives "".
     */
    public static String getParent(String path) {
        if (path == null) {
            return null;
        }
        String trimmed = trimTrailingSlashes(path);
        int slash = trimmed.lastIndexOf('/');
        return slash < 0 ? "" : trimmed.substring(0, slash);
    }

    public static String getAncesstor(String path, int levels) {
        String ancestor = path;
        for (int i = 0; i < levels; i++) {
            ancestor = getParent(ancestor);
        }
        return ancestor;
    }

    public static String[] getPathElements(String path) {
        if (path == null) {
            return null;
        }
        return Arrays.stream(path.split("/")).filter(element -> !element.isEmpty()).toArray(String[]::new);
    }

    /**
     * What follows the first '/': "package/package.json" gives "package.json"; no '/' gives "".
     */
    public static String stripFirstPathElement(String path) {
        if (path == null) {
            return null;
        }
        int slash = path.indexOf('/');
        return slash < 0 ? "" : path.substring(slash + 1);
    }

    /**
     * What follows the last '.' of the file name, or "" when there is none: "x-1.0.tar.gz" gives "gz".
     */
    public static String getExtension(String path) {
        String name = getFileName(path);
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * The folder part of fullPath that holds fileName: ("a/-/x.tgz", "x.tgz") gives "a/-".
     */
    public static String getFilePath(String fullPath, String fileName) {
        if (fullPath == null) {
            return null;
        }
        String folder = fullPath.endsWith(fileName) ? fullPath.substring(0, fullPath.length() - fileName.length())
                : fullPath;
        return trimTrailingSlashes(folder);
    }
}

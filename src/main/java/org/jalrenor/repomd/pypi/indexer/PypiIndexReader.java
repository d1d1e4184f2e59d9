package org.jalrenor.repomd.pypi.indexer;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;

/**
 * A reader for PyPI index files.
 *
 * Parsing is regex based rather than DOM based, in order to
 * have full control on the parsed markup and allow the ability to parse PyPI indexes as they
 * really exist de-facto.
 *
 */
public class PypiIndexReader {

    /**
     * Anchors not followed by a br tag are not read. Text after the opening tag's leading white
     * space, up to the next "<", becomes the name.
     */
    private static final Pattern ENTRY_PATTERN = Pattern.compile(
            "<a [^>]*href=[\"\'](?<link>[^\"\']+)[\"\'][^>]*>\\s*(?<name>[^<]+)\\s*</a>\\s*<br/?>",
            Pattern.CASE_INSENSITIVE);

    /**
     * Reads and parses the index from a stream.
     *
     * @param inputStream The input stream to read from.
     * @return A parsed PyPI simple index instance, or {@code null} if the stream is {@code null}.
     */
    public static PypiSimpleIndex read(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return null;
        }
        try {
            String content = IOUtils.toString(inputStream, "UTF-8");
            // The set is ordered by name: a later anchor whose name was already seen is dropped.
            PypiSimpleIndex index = new PypiSimpleIndex(Sets.<PypiIndexEntry>newTreeSet());
            Matcher entryMatcher = ENTRY_PATTERN.matcher(content);
            while (entryMatcher.find()) {
                PypiIndexEntry entry = new PypiIndexEntry(StringEscapeUtils.unescapeHtml(entryMatcher.group("name")),
                        StringEscapeUtils.unescapeHtml(entryMatcher.group("link")));
                index.getEntries().add(entry);
            }
            return index;
        } finally {
            // The stream is always closed, also when reading fails.
            IOUtils.closeQuietly(inputStream);
        }
    }
}

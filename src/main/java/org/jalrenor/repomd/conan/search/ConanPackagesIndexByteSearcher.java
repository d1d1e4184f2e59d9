package org.jalrenor.repomd.conan.search;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.nio.CharBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class ConanPackagesIndexByteSearcher {

    /**
     * JsonFactory is thread-safe once configured, so one shared instance is used and each search
     * creates its own parser.
     */
    private static final JsonFactory JSON_FACTORY = new JsonFactory();

    /**
     * Searches the packages index JSON without building the full JSON tree in the heap.
     * Matching is performed while reading each package reference. This avoids keeping both
     * the complete input stream content and the parsed JSON model in memory at the same time.
     *
     * Jackson's low-level streaming API reads JSON tokens incrementally. When only field names are needed,
     * skipChildren can skip complex child values without materializing the complete JSON tree. For string
     * values, getTextCharacters exposes the parser's internal text buffer directly.
     */
    @SuppressWarnings({"SameReturnValue", "RedundantSuppression"})
    public static Set<String> search(InputStream indexContent, SearchParams searchParams) throws IOException {
        // Compiled once per search and used for every reference in the stream.
        Pattern pattern = ConanSearchUtil.compileSearchPattern(searchParams);
        // A HashSet drops duplicate paths. Result order is not preserved.
        Set<String> results = new HashSet<>();
        try (JsonParser parser = JSON_FACTORY.createParser(indexContent)) {
            scanPackagesArray(parser, pattern, results);
        }
        return results;
    }

    private static void scanPackagesArray(JsonParser parser, Pattern pattern, Set<String> results) throws IOException {
        // The root must be a JSON object. An empty stream yields no token and is also rejected.
        if (parser.nextToken() != JsonToken.START_OBJECT) {
            throw new IOException("Invalid packages index format");
        }
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            scanNextEntry(parser, pattern, results);
        }
    }

    private static void scanNextEntry(JsonParser parser, Pattern pattern, Set<String> results) throws IOException {
        // Only field names are inspected here. Any other token reaching this point is passed over.
        if (parser.currentToken() != JsonToken.FIELD_NAME) {
            return;
        }
        if (!"packages".equals(parser.currentName())) {
            // skipChildren skips nothing on a field name, so the parser moves to the value first.
            parser.nextToken();
            parser.skipChildren();
            return;
        }
        // A "packages" field whose value is not an array rejects the whole index.
        if (parser.nextToken() != JsonToken.START_ARRAY) {
            throw new IOException("Invalid packages index format");
        }
        // Reuse a single matcher. Pattern is effectively immutable after creation,
        // while Matcher keeps mutable state but can be reset for another input.
        Matcher matcher = pattern.matcher("");
        // Elements that are not strings are ignored by the match check below.
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            if (indexReferenceMatchesSearch(parser, matcher)) {
                // Convert only matching entries to paths. Non-matching references are dropped immediately.
                results.add(ConanSearchUtil.toValidationPath(parser.getValueAsString()));
            }
        }
    }

    private static boolean indexReferenceMatchesSearch(JsonParser parser, Matcher matcher) throws IOException {
        if (parser.currentToken() != JsonToken.VALUE_STRING) {
            return false;
        }
        // The parser may reuse this buffer on the next token, so matching must finish before the
        // parser advances.
        char[] buffer = parser.getTextCharacters();
        int offset = parser.getTextOffset();
        int length = parser.getTextLength();
        // CharBuffer lets Matcher read the JSON parser's buffer directly, avoiding an intermediate String.
        return matcher.reset(CharBuffer.wrap(buffer, offset, length)).matches();
    }
}

/*
 * Turns the text of a PKG-INFO or METADATA file, or a map of field names to values, into a
 * PypiMetadata record. Both entry points start a fresh record in the metadata field and route each
 * name/value pair through setField. They finish with verifyMetadata, which throws
 * IllegalStateException when name or version is blank. Field names are converted with
 * PypiMetadata.fieldToMultipartStyle and matched against a fixed set; other names are only logged.
 * A field seen twice keeps its last value, except classifiers, which accumulate.
 */
package org.jalrenor.repomd.pypi;

import com.google.common.collect.Lists;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.pypi.model.PypiMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pypi metadata parser.
 *
 * The parser does not follow the specification completely precisely.
 * Fields with an unknown name are not parsed.
 *
 */
public class PypiMetadataParser {
    private static final Logger log = LoggerFactory.getLogger(PypiMetadataParser.class);

    private PypiMetadata metadata;

    public PypiMetadata read(InputStreamReader reader) throws IOException {
        metadata = new PypiMetadata();
        String content = CharStreams.toString(reader);

        // Split by a new line that is *not* followed by white space
        for (String line : content.split("\\n(?![ \t])")) {
            // The limit of 2 splits at the first colon only, so "Summary: a: b" gives the name
            // Summary and, after trimming, the value "a: b".
            String[] split = line.split(":", 2);
            if (split.length != 2) {
                log.debug("Unexpected line: \"{}\"", line);
            } else {
                // Trimming also drops a trailing carriage return. The value is never null here, so
                // the UNKNOWN defaults in setField only apply to null map values passed to
                // fromMap.
                setField(split[0], split[1].trim());
            }
        }

        verifyMetadata();
        return metadata;
    }

    public PypiMetadata fromMap(Map<String, String> map) {
        metadata = new PypiMetadata();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            setField(entry.getKey(), entry.getValue());
        }

        verifyMetadata();
        return metadata;
    }

    private void verifyMetadata() {
        // Only an empty or whitespace value fails; a null name or version from fromMap has already
        // become UNKNOWN and passes.
        if (StringUtils.isBlank(metadata.name) || StringUtils.isBlank(metadata.version)) {
            throw new IllegalStateException("Metadata is not complete, missing name or version");
        }
    }

    private void setField(String fieldName, String value) {
        switch (PypiMetadata.fieldToMultipartStyle(fieldName)) {
            case "metadata_version":
                metadata.metadataVersion = PypiMetadata.MetadataVersion.fromString(value);
                break;
            case "name":
                // Name can be null here. As a workaround, just set it to some value.
                metadata.name = value != null ? value : "UNKNOWN";
                break;
            case "version":
                // Like name, version could also be null. Set a default value.
                metadata.version = value != null ? value : "UNKNOWN";
                break;
            case "platform":
                metadata.platform = value != null ? value : "UNKNOWN";
                break;
            case "supported_platform":
                metadata.supportedPlatform = value != null ? value : "UNKNOWN";
                break;
            case "summary":
                metadata.summary = value != null ? value : "UNKNOWN";
                break;
            case "description":
                metadata.description = value != null ? value : "UNKNOWN";
                break;
            case "keywords":
                // Keywords are split on commas without trimming, so "a, b" gives "a" and " b".
                metadata.keywords = value != null ? Arrays.asList(value.split(",")) : null;
                break;
            case "home_page":
                metadata.homepage = value != null ? value : "UNKNOWN";
                break;
            case "download_url":
                metadata.downloadUrl = value != null ? value : "UNKNOWN";
                break;
            case "author":
                metadata.author = value != null ? value : "UNKNOWN";
                break;
            case "author_email":
                metadata.authorEmail = value != null ? value : "UNKNOWN";
                break;
            case "license":
                metadata.license = value != null ? value : "UNKNOWN";
                break;
            case "classifier":
                if (metadata.classifiers == null) {
                    // The first Classifier value is split on line breaks into a growable list so
                    // that later Classifier fields can be appended; a list from Arrays.asList
                    // would reject add.
                    metadata.classifiers = value != null ? Lists.newArrayList(value.split("\\s*\n")) : null;
                } else {
                    metadata.classifiers.add(value);
                }
                break;
            case "requires":
                // Continuation lines of these fields become separate items, and each new field of
                // the same name replaces the earlier list.
                metadata.requires = value != null ? Arrays.asList(value.split("\n\\s*")) : null;
                break;
            case "provides":
                metadata.provides = value != null ? Arrays.asList(value.split("\n\\s*")) : null;
                break;
            case "obsoletes":
                metadata.obsoletes = value != null ? Arrays.asList(value.split("\n\\s*")) : null;
                break;
            default:
                log.debug("Unknown field name: {}", PypiMetadata.fieldToMultipartStyle(fieldName));
        }
    }
}

/*
 * Produces an input stream of JSON for one package's metadata: write receives a sink, sets the
 * "latest" dist tag on the metadata object it was given, then serializes that object into the
 * sink, so the caller's object is changed too.
 */
package org.jalrenor.repomd.npm;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.codehaus.jackson.JsonEncoding;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;
import org.iostreams.streams.in.OutputToInputStream;
import org.jalrenor.repomd.npm.model.NpmMetadata;
import org.jalrenor.repomd.npm.model.NpmPackageMetadata;
import org.jalrenor.repomd.npm.util.NpmUtils;

/**
 * Serializes a given package metadata object as pretty-printed UTF-8 JSON, after resetting its
 * "latest" dist tag from its own versions.
 */
public class NpmPackageMetadataStream extends OutputToInputStream {
    private NpmPackageMetadata npmPackageMetadata;
    /**
     * Passed unchanged to NpmUtils.getLatest to decide how versions are ordered when choosing the
     * latest.
     */
    private boolean sortByPublishDate;

    public NpmPackageMetadataStream(ExecutorService executor, NpmPackageMetadata npmPackageMetadata, boolean sortByPublishDate) {
        super(executor);
        this.npmPackageMetadata = npmPackageMetadata;
        this.sortByPublishDate = sortByPublishDate;
    }

    @Override
    protected void write(OutputStream sink) throws IOException {
        // Adds a "latest" dist tag, always overriding an existing one.
        if (!npmPackageMetadata.versions.map.isEmpty()) {
            // Copies the version map's values into a list for getLatest; the emptiness check above
            // means the list holds at least one entry.
            List<NpmMetadata> values = new ArrayList<NpmMetadata>(npmPackageMetadata.versions.map.values());
            NpmMetadata latest = NpmUtils.getLatest(values, sortByPublishDate);
            // Fix "latest" disttag
            npmPackageMetadata.distTags.add("latest", latest.version);
        }

        JsonFactory jsonFactory = new JsonFactory();
        JsonGenerator jsonGenerator = jsonFactory.createJsonGenerator(sink, JsonEncoding.UTF8);
        ObjectMapper mapper = new ObjectMapper(jsonFactory);
        // writeObject on a bare generator needs a codec, so without setCodec Jackson throws
        // IllegalStateException instead of serializing.
        jsonGenerator
                .setCodec(mapper)
                .useDefaultPrettyPrinter();
        jsonGenerator.writeObject(npmPackageMetadata);
    }
}

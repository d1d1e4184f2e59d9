/*
 * Serializes one NpmMetadata object as pretty-printed UTF-8 JSON inside an input stream, which
 * NpmMetadataExtractor hands to repo.write to store a cached version file.
 */
package org.jalrenor.repomd.npm;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;

import org.codehaus.jackson.JsonEncoding;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;
import org.iostreams.streams.in.OutputToInputStream;
import org.jalrenor.repomd.npm.model.NpmMetadata;

/**
 * Streams the npm metadata as JSON so it can be cached in the repo.
 */
public class NpmMetadataStream extends OutputToInputStream {
    private NpmMetadata npmMetadata;

    public NpmMetadataStream(ExecutorService executor, NpmMetadata npmMetadata) {
        super(executor);
        this.npmMetadata = npmMetadata;
    }

    @Override
    protected void write(OutputStream sink) throws IOException {
        // A fresh factory and mapper are made for each write; the mapper becomes the generator's
        // codec so that writeObject can turn the model object into JSON fields.
        JsonFactory jsonFactory = new JsonFactory();
        JsonGenerator jsonGenerator = jsonFactory.createJsonGenerator(sink, JsonEncoding.UTF8);
        ObjectMapper mapper = new ObjectMapper(jsonFactory);
        jsonGenerator.setCodec(mapper).useDefaultPrettyPrinter();
        jsonGenerator.writeObject(npmMetadata);
    }
}

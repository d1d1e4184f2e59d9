/*
 * Serializes the object given at construction as pretty-printed UTF-8 JSON into the output stream
 * that the OutputToInputStream base passes to write.
 */
package org.jalrenor.repomd.docker;

import java.io.IOException;
import java.io.OutputStream;

import org.codehaus.jackson.JsonEncoding;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;
import org.iostreams.streams.in.OutputToInputStream;

public class DockerJsonStream extends OutputToInputStream {

    private Object object;

    public DockerJsonStream(Object object) {
        this.object = object;
    }

    @Override
    protected void write(OutputStream output) throws IOException {
        JsonFactory jsonF = new JsonFactory();
        JsonGenerator jg = jsonF.createJsonGenerator(output, JsonEncoding.UTF8);

        ObjectMapper mapper = new ObjectMapper(jsonF);
        // The mapper must be the codec before writeObject, because a bare Jackson generator cannot
        // bind arbitrary objects.
        jg.setCodec(mapper).useDefaultPrettyPrinter();

        jg.writeObject(object);
    }
}

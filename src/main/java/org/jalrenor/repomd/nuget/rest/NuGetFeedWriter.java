/*
 * JAX-RS message body writer for Atom output that accepts only Feed and Entry. It writes an XML
 * declaration and then the compact XStream form of the object to the response stream as UTF-8. One
 * XStream instance is configured once in a static initializer and shared by every write.
 */
package org.jalrenor.repomd.nuget.rest;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.CompactWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.jalrenor.repomd.nuget.odata.feed.Entry;
import org.jalrenor.repomd.nuget.odata.feed.Feed;

/**
 * Writes NuGet feeds and entries as Atom XML (UTF-8).
 */
@Provider
@Produces("application/atom+xml")
public class NuGetFeedWriter implements MessageBodyWriter<Object> {

    /**
     * Created when the class loads, so the annotations are processed before the first request.
     */
    private static final XStream xStream = createXStream();

    private static XStream createXStream() {
        XStream xStream = new XStream();
        // XStream takes the element and attribute names of Feed and Entry from their annotations.
        xStream.processAnnotations(new Class[]{Feed.class, Entry.class});
        // Objects that occur twice are written out in full instead of as XStream reference
        // attributes.
        xStream.setMode(XStream.NO_REFERENCES);
        return xStream;
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Exact class equality, so subclasses of Feed or Entry are not accepted.
        return Feed.class.equals(type) || Entry.class.equals(type);
    }

    @Override
    public long getSize(Object o, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // -1 tells JAX-RS that the length is unknown, so no Content-Length is computed in advance.
        return -1;
    }

    @Override
    public void writeTo(Object o, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream)
            throws IOException, WebApplicationException {
        // The writer is flushed but not closed, because the container owns entityStream.
        Writer writer = new OutputStreamWriter(entityStream, StandardCharsets.UTF_8);
        writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        // CompactWriter writes no indentation or line breaks.
        xStream.marshal(o, new CompactWriter(writer));
        writer.flush();
    }
}

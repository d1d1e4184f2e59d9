/*
 * Turns a clear-text metadata stream into its gzip form, read as an input stream: write copies all
 * of the clear text through a gzip encoder into the sink it is handed.
 */
package org.jalrenor.repomd.dpkg.util.stream.in;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.iostreams.streams.in.OutputToInputStream;

/**
 * Provides the gzip-compressed form of the given clear-text metadata as an input stream
 */
public class MetadataStreamGz extends OutputToInputStream {
    private InputStream clearTextContentInput;

    public MetadataStreamGz(InputStream clearTextContentInput) {
        this.clearTextContentInput = clearTextContentInput;
    }

    @Override
    protected void write(OutputStream sink) throws IOException {
        GZIPOutputStream gZippedOut = new GZIPOutputStream(sink);
        IOUtils.copyLarge(clearTextContentInput, gZippedOut);
        // finish writes the gzip trailer but leaves the sink open.
        gZippedOut.finish();
    }
}

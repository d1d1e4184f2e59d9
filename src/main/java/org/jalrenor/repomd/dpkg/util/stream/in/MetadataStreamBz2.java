/*
 * Compresses clear-text metadata with bzip2 and offers the result as an input stream: write pipes
 * the whole clear-text input through a bzip2 compressor into the sink supplied by the base class.
 */
package org.jalrenor.repomd.dpkg.util.stream.in;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorOutputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.io.IOUtils;
import org.iostreams.streams.in.OutputToInputStream;

/**
 * Provides the bzip2-compressed form of the given clear-text metadata as an input stream
 */
public class MetadataStreamBz2 extends OutputToInputStream {
    private InputStream clearTextContentInput;

    public MetadataStreamBz2(InputStream clearTextContentInput) {
        this.clearTextContentInput = clearTextContentInput;
    }

    @Override
    protected void write(OutputStream sink) throws IOException {
        try {
            CompressorOutputStream bzip2Out = new CompressorStreamFactory().createCompressorOutputStream("bzip2", sink);

            // Reads the clear-text input to its end, so its content is used up after one pass.
            IOUtils.copyLarge(clearTextContentInput, bzip2Out);

            // Closing the compressor writes its final buffered block; without it the bzip2 output
            // would be cut short.
            bzip2Out.close();
        } catch (CompressorException e) {
            throw new IOException("Failed to compress Package to GZ2", e);
        }
    }

}

/*
 * Exposes a simple index page as an input stream. The constructor joins a pipe with a 64 KB buffer
 * and submits a task that renders the page and writes its UTF-8 bytes into the output end. Reads,
 * available and close all pass straight to the input end, so the caller reads while the task
 * writes.
 */
package org.jalrenor.repomd.pypi.indexer;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.SortedSet;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The UTF-8 text of a simple index page of the given entries (copied at construction), written into
 * a pipe by a task on the executor while the caller reads.
 */
public class PypiIndexStream extends InputStream {
    private static final Logger log = LoggerFactory.getLogger(PypiIndexStream.class);

    private final PipedInputStream in;

    public PypiIndexStream(ExecutorService executorService, SortedSet<PypiIndexEntry> entries) {
        // Later changes to the caller's set do not reach the page being written.
        final SortedSet<PypiIndexEntry> copy = Sets.newTreeSet(entries);
        final PipedOutputStream out = new PipedOutputStream();
        try {
            in = new PipedInputStream(out, 64 * 1024);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        executorService.submit(() -> {
            try (OutputStream stream = out) {
                // The whole page is built as one string first. Writing more than the buffer holds
                // blocks until the reader drains it.
                stream.write(new PypiSimpleIndex(copy).toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // Closing the reader before the page is fully written makes this write fail, and
                // the failure is only logged.
                log.debug("PyPI index stream closed early: {}", e.getMessage());
            }
        });
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}

package org.iostreams.streams.in;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * Stand-in for the stream library's OutputToInputStream: what a subclass writes into the sink is
 * read from this stream. On the first read, write(sink) runs on the executor (or an own daemon
 * thread when there is none or it refuses) and the bytes go through a pipe. An exception of write
 * reaches the reader as an IOException after the data.
 */
public abstract class OutputToInputStream extends InputStream {

    private final ExecutorService executor;
    private PipedInputStream pipe;
    private volatile Throwable failure;
    private volatile boolean done;

    protected OutputToInputStream() {
        this(null);
    }

    protected OutputToInputStream(ExecutorService executor) {
        this.executor = executor;
    }

    protected abstract void write(OutputStream sink) throws IOException;

    private synchronized PipedInputStream pipe() throws IOException {
        if (pipe == null) {
            pipe = new PipedInputStream(64 * 1024);
            PipedOutputStream sink = new PipedOutputStream(pipe);
            Runnable producer = () -> {
                try {
                    write(sink);
                } catch (Throwable t) {
                    failure = t;
                } finally {
                    done = true;
                    try {
                        sink.close();
                    } catch (IOException ignored) {
                        // the reader is gone
                    }
                }
            };
            try {
                if (executor == null) {
                    throw new RejectedExecutionException();
                }
                executor.execute(producer);
            } catch (RejectedExecutionException e) {
                Thread thread = new Thread(producer, "output-to-input");
                thread.setDaemon(true);
                thread.start();
            }
        }
        return pipe;
    }

    private int checked(int result) throws IOException {
        if (result < 0 && failure != null) {
            throw new IOException("Writing the stream failed", failure);
        }
        return result;
    }

    @Override
    public int read() throws IOException {
        return checked(pipe().read());
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return checked(pipe().read(buffer, offset, length));
    }

    @Override
    public int available() throws IOException {
        return pipe().available();
    }

    /**
     * Closing early stops the producer: its next write into the pipe fails.
     */
    @Override
    public synchronized void close() throws IOException {
        if (pipe != null) {
            pipe.close();
        }
    }
}

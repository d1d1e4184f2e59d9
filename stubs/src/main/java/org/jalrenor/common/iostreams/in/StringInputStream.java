package org.jalrenor.common.iostreams.in;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the common library's StringInputStream: the UTF-8 bytes of a string.
 */
public class StringInputStream extends ByteArrayInputStream {

    public StringInputStream(String text) {
        super(text.getBytes(StandardCharsets.UTF_8));
    }
}

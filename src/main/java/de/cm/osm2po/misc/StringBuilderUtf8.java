/*
 * Collects appended text as UTF-8 bytes in one buffer and decodes the whole buffer back to a
 * String on each toString call.
 */
package de.cm.osm2po.misc;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Builds a string whose text is kept as UTF-8 bytes.
 */
public final class StringBuilderUtf8 {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    /**
     * Returns this so that appends chain; a null s throws NullPointerException from getBytes.
     */
    public StringBuilderUtf8 append(final String s) {
        final byte[] utf8 = s.getBytes(StandardCharsets.UTF_8);
        bytes.write(utf8, 0, utf8.length);
        return this;
    }

    @Override
    public String toString() {
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}

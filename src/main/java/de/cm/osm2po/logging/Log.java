package de.cm.osm2po.logging;

import java.io.PrintStream;

/**
 * Writes errors, one line each, to a PrintStream.
 */
public class Log {

    private final PrintStream out;

    public Log(final PrintStream out) {
        this.out = out;
    }

    public static Log stderr() {
        return new Log(System.err);
    }

    public void error(final Throwable t) {
        out.println(t);
    }
}

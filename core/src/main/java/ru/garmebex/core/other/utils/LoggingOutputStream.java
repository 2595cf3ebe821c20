/*
 * Buffers the bytes that a PrintStream writes and sends each finished line to a log4j logger,
 * choosing the logging method from a java.util.logging level. All writes and close() lock the
 * stream. A single array write is therefore processed whole before another thread's bytes reach
 * the shared buffer.
 */
package ru.garmebex.core.other.utils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.logging.Level;

import org.apache.logging.log4j.Logger;

/**
 * Stream that turns written text into log records, used to route System.out and System.err into
 * the log. Bytes are collected until a line feed; each completed line becomes one record at the
 * given level, without its line ending. flush() does not cut a line, so print("a") followed by
 * println("b") gives the single record "ab". A partial line is logged on close().
 */
public class LoggingOutputStream extends OutputStream {

    private final Logger logger;
    private final Level level;
    /**
     * Holds the bytes of the current unfinished line; reset after each record.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public LoggingOutputStream(Logger logger, Level level) {
        this.logger = logger;
        this.level = level;
    }

    @Override
    public synchronized void write(int b) {
        // Array writes pass each byte here sign-extended, so the bytes of multibyte characters are
        // negative and never match '\n'. ByteArrayOutputStream keeps their low eight bits, so the
        // text decodes intact.
        if (b == '\n') {
            logLine();
        } else {
            buffer.write(b);
        }
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) {
        for (int i = off; i < off + len; i++) {
            write(b[i]);
        }
    }

    @Override
    public synchronized void close() {
        // Only logs a pending partial line; the stream stays usable, the logger is untouched and
        // an empty buffer logs nothing.
        if (buffer.size() > 0) {
            logLine();
        }
    }

    private void logLine() {
        // PrintStream encodes with the default charset, so the same charset decodes the line.
        String line = buffer.toString(Charset.defaultCharset());
        buffer.reset();
        // Strips the '\r' of a "\r\n" ending; a '\r' inside the line is kept.
        if (line.endsWith("\r")) {
            line = line.substring(0, line.length() - 1);
        }
        // java.util.logging levels map by severity: SEVERE to error, WARNING to warn, INFO to
        // info, CONFIG and FINE to debug, and anything finer to trace.
        int value = level.intValue();
        if (value >= Level.SEVERE.intValue()) {
            logger.error(line);
        } else if (value >= Level.WARNING.intValue()) {
            logger.warn(line);
        } else if (value >= Level.INFO.intValue()) {
            logger.info(line);
        } else if (value >= Level.FINE.intValue()) {
            logger.debug(line);
        } else {
            logger.trace(line);
        }
    }
}

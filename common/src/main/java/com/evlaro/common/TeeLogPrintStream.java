package com.evlaro.common;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.logging.log4j.Logger;

/**
 * Stands in for System.out or System.err: everything printed still reaches the captured stream,
 * and each completed line also goes to the logger.
 */
public class TeeLogPrintStream extends PrintStream {

    private final Logger logger;
    // Bytes of the line not yet ended.
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    public TeeLogPrintStream(Logger logger, PrintStream captured) {
        super(captured, true);
        this.logger = logger;
    }

    // Every print and println of PrintStream ends in one of the two writes below.
    @Override
    public synchronized void write(int b) {
        super.write(b);
        collect(b);
    }

    @Override
    public synchronized void write(byte[] buf, int off, int len) {
        super.write(buf, off, len);
        for (int i = off; i < off + len; i++) {
            collect(buf[i]);
        }
    }

    private void collect(int b) {
        if (b != '\n') {
            line.write(b);
            return;
        }
        String text = line.toString();
        line.reset();
        // A Windows line end leaves its carriage return behind.
        logger.info(text.endsWith("\r") ? text.substring(0, text.length() - 1) : text);
    }
}

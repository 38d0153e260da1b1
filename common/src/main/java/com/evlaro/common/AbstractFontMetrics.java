/*
 * Font metrics that log each font they are built for through a static Log4j logger; setLogger must
 * run before any instance is made, because the constructor logs right after the superclass call.
 */
package com.evlaro.common;

import java.awt.Font;
import java.awt.FontMetrics;

import org.apache.logging.log4j.Logger;

public class AbstractFontMetrics extends FontMetrics {

    private static final long serialVersionUID = -6083412157380990056L;
    private static Logger logger;

    /**
     * Creates a new <code>FontMetrics</code> object for the specified
     * <code>Font</code>.
     */
    protected AbstractFontMetrics(Font font) {
        super(font);
        logger.info("Font:{}", font);
    }

    static void setLogger(Logger logger) {
        AbstractFontMetrics.logger = logger;
    }

}

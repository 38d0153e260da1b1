package com.evlaro.common;

import com.evlaro.common.io.CCInputStream;

import java.io.OutputStream;

import org.apache.logging.log4j.Logger;

/**
 * The operations InDesign drives against a kit.
 *
 * <p>Engines are discovered as services through the module system.
 */
public interface KitEngine {

    /**
     * Five minutes, in milliseconds: a cache item unused this long is purged.
     */
    int DEFAULT_MAX_AGE = 5 * 60 * 1000;

    /**
     * Five seconds, in milliseconds: how often the cache looks for such items.
     */
    int DEFAULT_WATCH_PERIOD = 5 * 1000;

    /**
     * Exceptions reach the caller of InDesignWrapper.getImagePointSize unchanged.
     */
    double[] imagePointSize(CCInputStream graphic);

    void draw(CCInputStream graphic, long graphicPort, long session,
              int flags, boolean underFlattening, long db);

    boolean generateRgbPreview(CCInputStream graphic, int width, int height, OutputStream rgba);

    void setLogger(Logger logger);

    void stop();
}

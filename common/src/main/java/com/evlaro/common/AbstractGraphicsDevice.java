/*
 * Virtual raster-screen device with a fixed ID string and one configuration, shared by all
 * instances through a static field. getConfigurations wraps that single configuration in a new
 * one-element array on each call, so callers never share the array.
 */
package com.evlaro.common;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;

public class AbstractGraphicsDevice extends GraphicsDevice {
    private static final GraphicsConfiguration defaultGraphicsConfiguration =
            new AbstractGraphicsConfiguration();
    private static final String DEVICE_ID = "ScandVirtualGraphicsDevice";

    public AbstractGraphicsDevice() {
    }

    @Override
    public int getType() {
        return GraphicsDevice.TYPE_RASTER_SCREEN;
    }

    @Override
    public String getIDstring() {
        return DEVICE_ID;
    }

    @Override
    public GraphicsConfiguration[] getConfigurations() {
        return new GraphicsConfiguration[]{defaultGraphicsConfiguration};
    }

    @Override
    public GraphicsConfiguration getDefaultConfiguration() {
        return defaultGraphicsConfiguration;
    }
}

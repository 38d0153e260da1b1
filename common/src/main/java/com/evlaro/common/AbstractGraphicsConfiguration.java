/*
 * Describes a raster target that needs no real display: a default ARGB color model, plain 24-bit
 * or one-bit-alpha models for other transparency requests, identity transforms and fixed bounds.
 * Compatible images are built directly from a color model and a matching writable raster. Each
 * configuration owns a new AbstractGraphicsDevice, and that device reports the single static
 * configuration held by the device class.
 */
package com.evlaro.common;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.VolatileImage;
import java.awt.image.WritableRaster;

public class AbstractGraphicsConfiguration extends GraphicsConfiguration {
    /**
     * Built per instance; the device it returns reports its own shared static configuration, which
     * need not be this object.
     */
    private final AbstractGraphicsDevice graphicsDevice = new AbstractGraphicsDevice();
    private final AffineTransform defaultTransform = new AffineTransform();


    @Override
    public GraphicsDevice getDevice() {

        return graphicsDevice;
    }

    @Override
    public BufferedImage createCompatibleImage(int width, int height) {
		/* TODO try using other color models, not just the default */
        ColorModel model = getColorModel();
        // The raster is laid out for the model, so the image takes the model's alpha and
        // premultiplication; no properties table is attached.
        WritableRaster wr = model.createCompatibleWritableRaster(width, height);
        return new BufferedImage(
                model, wr, model.isAlphaPremultiplied(), null);
    }

    @Override
    public BufferedImage createCompatibleImage(int width, int height, int transparency) {
        ColorModel model = getColorModel(transparency);
        WritableRaster wr = model.createCompatibleWritableRaster(width, height);
        return new BufferedImage(
                model, wr, model.isAlphaPremultiplied(), null);
    }

    @Override
    public VolatileImage createCompatibleVolatileImage(int width, int height,
                                                       int transparency) {
        return null;
    }

    @Override
    public VolatileImage createCompatibleVolatileImage(int width, int height) {
        return null;
    }

    @Override
    public ColorModel getColorModel() {
        return ColorModel.getRGBdefault();
    }

    @Override
    public ColorModel getColorModel(int transparency) {
        // The default ARGB model is translucent, so a TRANSLUCENT request returns it at once.
        ColorModel model = getColorModel();
        if (model.getTransparency() == transparency) {
            return model;
        }
        switch (transparency) {
        case Transparency.OPAQUE: {
            // OPAQUE gets a 24-bit RGB model with no alpha mask.
            model = new DirectColorModel(24, 0x00FF0000, 0x0000FF00,
                    0x000000FF);
        }
            break;
        case Transparency.BITMASK: {
            // BITMASK adds a single alpha bit above the 24 color bits, so a pixel is either fully
            // transparent or fully opaque.
            model = new DirectColorModel(25, 0x00FF0000, 0x0000FF00,
                    0x000000FF, 0x01000000);
        }
            break;
        default: {
            model = ColorModel.getRGBdefault();
        }
        }
        return model;
    }

    @Override
    public AffineTransform getDefaultTransform() {
        // The same instance is returned on each call, so a caller that changes it changes it for
        // later callers.
        return defaultTransform;
    }

    @Override
    public AffineTransform getNormalizingTransform() {
        return new AffineTransform();
    }

    @Override
    public Rectangle getBounds() {
        return new Rectangle(0, 0, 1600, 1200);
    }
}

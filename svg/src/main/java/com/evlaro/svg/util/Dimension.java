/*
 * A mutable width and height held as doubles, as the Dimension2D contract needs; setSize replaces
 * both values at once, and toString joins them with an "x", so 3.0 by 4.5 prints as 3.0x4.5.
 */
package com.evlaro.svg.util;

import java.awt.geom.Dimension2D;

/**
 * A width and height in doubles.
 */
public class Dimension extends Dimension2D {
    private double width;
    private double height;

    public Dimension(double width, double height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public double getWidth() {
        return width;
    }

    @Override
    public double getHeight() {
        return height;
    }

    @Override
    public void setSize(double width, double height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}

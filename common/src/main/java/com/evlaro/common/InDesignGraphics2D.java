/*
 * Renders Java2D drawing calls by driving native path, color, clip, text and image operations
 * through handles passed in at construction. Each drawing call brackets its work between
 * applyClip, which saves native state and sets the clip, and restoreClip, which restores it;
 * beginPaint and endPaint wrap a whole session the same way. Shapes go through the current
 * transform into device space and are emitted by applyPath after applyStroke and applyStyles set
 * line and color state. Gradients, non-basic strokes and non-alpha composites become filled
 * outlines or ARGB buffers placed through the native image call.
 */
package com.evlaro.common;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.color.ColorSpace;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.awt.image.Raster;
import java.text.AttributedCharacterIterator;

public class InDesignGraphics2D extends AbstractGraphics2D {

    /**
     * Selects the final native operation applyPath performs after the segments: stroke, fill or
     * clip.
     */
    private static final int PATH_STROKE = 1;
    private static final int PATH_FILL = 2;
    private static final int PATH_CLIP = 3;
    /**
     * Native handles and settings; create passes all five to the copy, so a copy works with the
     * same native handles.
     */
    private final long graphicsPort;
    private final long session;
    private final int flags;
    /**
     * When true, clip paths are flattened to test their winding direction and may be reversed
     * before they are emitted.
     */
    private final boolean flatteningBeingPerformed;
    private final long db;

    public InDesignGraphics2D(final long gPort, final long session,
                              final int previewFlags, final boolean underFlattening,
                              final long db) {
        super();
        graphicsPort = gPort;
        this.session = session;
        flags = previewFlags;
        flatteningBeingPerformed = underFlattening;
        this.db = db;
    }

    /**
     * Cross product of the turn from p1 to p2 to p3: the z component of (p2 - p1) x (p3 - p1).
     * Zero means collinear, and the sign gives the turn direction. Example: (0,0), (1,0), (1,1)
     * gives 1*1 - 1*0 = 1.
     */
    private static float getCrossProductSignedLength(
            float x1, float y1,
            float x2, float y2,
            float x3, float y3
    ) {
        float dx12 = x2 - x1;
        float dy12 = y2 - y1;
        float dx13 = x3 - x1;
        float dy13 = y3 - y1;
        return dx12 * dy13 - dx13 * dy12;
    }

    @Override
    public Graphics create() {
        // The copy gets its own Java-side state but the same native handles.
        Graphics2D graphics =
                new InDesignGraphics2D(
                        graphicsPort, session, flags,
                        flatteningBeingPerformed, db
                );

        // Composite, transform, clip, hints, paint, stroke and font carry over.
        graphics.setComposite(getComposite());
        graphics.setTransform(getTransform());
        graphics.setClip(getClip());
        graphics.setRenderingHints(getRenderingHints());
        graphics.setPaint(getPaint());
        graphics.setStroke(getStroke());
        graphics.setFont(getFont());

        return graphics;
    }

    /**
     * Opacity is the AlphaComposite's alpha, or 1 for any other or absent composite; it is sent
     * with fillOnly set.
     */
    private void applyAlpha() {
        float alpha = 1.0f;
        if (getComposite() instanceof AlphaComposite composite) {
            alpha = composite.getAlpha();
        }
        setOpacity(alpha, true);
    }

    /**
     * Sets native color and opacity from the paint, returning true when the caller must still emit
     * and paint the path, or false when the shape was already drawn here as an image. A null
     * shape, as draw passes, limits it to color work: gradients and custom composites are then
     * skipped.
     */
    private boolean applyStyles(final Shape shape) {
        Paint pnt = getPaint();
        if (pnt instanceof Color cc) {
            if (cc.getColorSpace().getType() == ColorSpace.TYPE_CMYK) {
                // Components are passed in the CMYK color space's own component order.
                final float[] cmyk = cc.getColorComponents(null);
                setCmykColor(
                        cmyk[0], cmyk[1], cmyk[2], cmyk[3]
                );
            } else if (cc.equals(Color.black)) {
                setCmykColor(0f, 0f, 0f, 1f);
            } else {
                // RGB channels are scaled to 0..1; for example red 255 and green 128 give 1.0 and
                // about 0.502.
                setRgbColor(
                        cc.getRed() / 255f,
                        cc.getGreen() / 255f,
                        cc.getBlue() / 255f
                );
            }
            // Any alpha below 255 is taken from the color; alpha 255 falls back to the
            // composite's alpha.
            if (cc.getAlpha() != 255) {
                setOpacity(cc.getAlpha() / 255f, true);
            } else {
                applyAlpha();
            }
        } else if (pnt != null && shape != null) {
            applyAlpha();
            drawGradientAsBackground(shape, pnt);
            return false;
        }
        // Reached for Color paints and whenever no image was drawn above, so a custom composite
        // still replaces a plain color fill.
        Composite comp = getComposite();
        // Plain alpha needs no offscreen rendering. Other composites are blended offscreen and
        // placed as an image.
        if (comp != null && !(comp instanceof AlphaComposite) && shape != null) {
            drawCustomComposite(shape, comp);
            return false;
        }

        return true;

    }

    /**
     * Emits the path into a fresh native path, turning quadratic segments into cubic ones, then
     * runs the operation named by kind; the iterator is consumed. Coordinates must already be in
     * device space, since no transform is applied here.
     */
    private void applyPath(PathIterator iterator, int kind) {
        final float[] coord = new float[6];
        // The current point and the subpath's start, for turning quadratic segments into cubic.
        float curX = 0;
        float curY = 0;
        float startX = 0;
        float startY = 0;

        newPath();

        while (!iterator.isDone()) {
            int retSeg = iterator.currentSegment(coord);
            switch (retSeg) {
            case PathIterator.SEG_MOVETO: {
                moveTo(coord[0], coord[1]);
                startX = curX = coord[0];
                startY = curY = coord[1];
                break;
            }
            case PathIterator.SEG_LINETO: {
                lineTo(coord[0], coord[1]);
                curX = coord[0];
                curY = coord[1];
                break;
            }
            // For example, from (0,0) with control (3,3) and end (6,0), the cubic's controls are
            // (2,2) and (4,2).
            case PathIterator.SEG_QUADTO: {
                // The cubic's control points lie two thirds of the way to the quadratic's one.
                curveTo(curX + 2f / 3f * (coord[0] - curX), curY + 2f / 3f * (coord[1] - curY),
                        coord[2] + 2f / 3f * (coord[0] - coord[2]), coord[3] + 2f / 3f * (coord[1] - coord[3]),
                        coord[2], coord[3]);
                curX = coord[2];
                curY = coord[3];
                break;
            }
            case PathIterator.SEG_CUBICTO: {
                curveTo(coord[0], coord[1], coord[2], coord[3], coord[4], coord[5]);
                curX = coord[4];
                curY = coord[5];
                break;
            }
            // Closing returns the current point to the subpath start, so a following quadratic
            // starts from the right place.
            case PathIterator.SEG_CLOSE: {
                closePath();
                curX = startX;
                curY = startY;
                break;
            }
            }
            iterator.next();
        }

        // Even-odd paths use the eo variants; all other winding rules use the nonzero fill and
        // clip.
        if (kind == PATH_FILL) {
            if (iterator.getWindingRule() == PathIterator.WIND_EVEN_ODD) {
                eoFill();
            } else {
                fill();
            }
        } else if (kind == PATH_STROKE) {
            stroke();
        } else if (kind == PATH_CLIP) {
            if (iterator.getWindingRule() == PathIterator.WIND_EVEN_ODD) {
                eoClip();
            } else {
                clip();
            }
        }
    }

    /**
     * Sets native line state from the stroke and returns true when the caller should stroke the
     * path natively; when false, the stroke's outline has already been filled through fillImpl
     * inside the caller's clip bracket.
     */
    private boolean applyStroke(final Shape shape) {
        Stroke ss = getStroke();
        if (ss != null) {
            // Strokes other than BasicStroke have no matching native line settings here, so their
            // outline shape is filled instead.
            if (!(ss instanceof BasicStroke)) {
                setLineWidth(1f);
                final Shape strokedShape = ss.createStrokedShape(shape);
                fillImpl(strokedShape);
                return false;
            } else {
                BasicStroke currStroke = (BasicStroke) ss;
                float[] ff = currStroke.getDashArray();
                // Dash lengths go out in device units, as the width does.
                final float scale = (float) Math.sqrt(Math.abs(getTransform().getDeterminant()));
                // With scale 2, dashes {4, 2} go out as {8, 4}, and the phase doubles too.
                if (ff != null) {
                    for (int i = 0; i < ff.length; i++) {
                        ff[i] *= scale;
                    }
                    setDash(ff.length, ff, currStroke.getDashPhase() * scale);
                }
                setLineCap(currStroke.getEndCap());
                setLineJoin(currStroke.getLineJoin());
                if (currStroke.getLineJoin() == BasicStroke.JOIN_MITER) {
                    setMiterLimit(currStroke.getMiterLimit());
                }
                AffineTransform xform = getTransform();
                // Unequal x and y scale factors would need a different width on each axis, so the
                // outline is filled instead; a scale of (2, 1) takes this branch.
                if (xform.getScaleX() != xform.getScaleY()) {
                    setLineWidth(0.1f);
                    final Shape strokedShape = ss.createStrokedShape(shape);
                    fillImpl(strokedShape);
                    return false;
                } else {
                    // The width is scaled by the transform's uniform scale, whatever its rotation.
                    // Example: width 2 at scale 0.004 gives 0.008, which is below 0.01, so the
                    // outline is filled.
                    float width = currStroke.getLineWidth() * scale;
                    if (width < 0.01f) {
                        setLineWidth(0.1f);
                        final Shape strokedShape = ss.createStrokedShape(shape);
                        fillImpl(strokedShape);
                        return false;
                    } else {
                        setLineWidth(width);
                    }
                }
            }
        } else {
            // With no stroke, native line state falls back to width 1, square caps, round joins
            // and miter limit 0.
            setLineWidth(1f);
            setLineCap(BasicStroke.CAP_SQUARE);
            setLineJoin(BasicStroke.JOIN_ROUND);
            setMiterLimit(0);
        }
        return true;
    }

    /**
     * Decides a flattened path's orientation by cutting its points into consecutive triples and
     * counting the sign of each triple's cross product; a triple left with two points at a close
     * is finished with the subpath's start. Returns true only when positive turns outnumber
     * negative ones, and a tie returns false. Example: square (0,0), (1,0), (1,1), (0,1), close
     * gives one triple with value 1, so the result is true.
     */
    private boolean needsReversedPath(PathIterator iterator) {
        final float[] coord = new float[6];
        int clockwise = 0;
        int counterclockwise = 0;
        float[] poly3collector = new float[3 * 2];
        int index = 0;
        float startX = 0;
        float startY = 0;
        boolean startNotSet = true;
        while (!iterator.isDone()) {
            int retSeg = iterator.currentSegment(coord);
            switch (retSeg) {
            case PathIterator.SEG_MOVETO:
            case PathIterator.SEG_LINETO: {
                if (startNotSet) {
                    startX = coord[0];
                    startY = coord[1];
                    startNotSet = false;
                }
                poly3collector[2 * index] = coord[0];
                poly3collector[2 * index + 1] = coord[1];
                // Triples do not overlap: after three points the index wraps to 0 and a new triple
                // starts. A single leftover point at a close is kept and joins the next subpath's
                // triple.
                index = (index + 1) % 3;
                if (index == 0) {
                    final float signLen =
                            getCrossProductSignedLength(
                                    poly3collector[0], poly3collector[1],
                                    poly3collector[2], poly3collector[3],
                                    poly3collector[4], poly3collector[5]
                            );
                    if (signLen > 0) {
                        ++counterclockwise;
                    } else if (signLen < 0) {
                        ++clockwise;
                    }
                }
                break;
            }
            case PathIterator.SEG_CLOSE: {
                // The next subpath's first point becomes the new start.
                startNotSet = true;
                if (index == 2) {
                    final float signLen =
                            getCrossProductSignedLength(
                                    poly3collector[0], poly3collector[1],
                                    poly3collector[2], poly3collector[3],
                                    startX, startY
                            );
                    if (signLen > 0) {
                        ++counterclockwise;
                    } else if (signLen < 0) {
                        ++clockwise;
                    }
                    index = 0;
                }
                break;
            }
            }
            iterator.next();
        }
        return clockwise - counterclockwise < 0;
    }

    /**
     * Always saves native state, even for a null clip, so every applyClip must be matched by
     * restoreClip. The clip goes through the current transform and is emitted as a clip path; the
     * copy flattened at flatness 10 only picks the direction, and the path actually emitted is not
     * flattened.
     */
    private void applyClip(Shape xclip) {
        gSave();
        if (xclip != null) {
            AffineTransform t = getTransform();
            PathIterator pi;
            if (flatteningBeingPerformed) {
                PathIterator fp =
                        new FlatteningPathIterator(
                                xclip.getPathIterator(t), 10.0
                        );
                if (needsReversedPath(fp)) {
                    pi = ReversePathIterator.getReversePathIterator(xclip, t);
                } else {
                    pi = xclip.getPathIterator(t);
                }
            } else {
                pi = xclip.getPathIterator(t);
            }
            applyPath(pi, PATH_CLIP);
            Rectangle2D cb = xclip.getBounds2D();
            logger.info("> clip(t)={}, {}, {}, {}",
                    cb.getX(), cb.getY(), cb.getWidth(), cb.getHeight()
            );
            // Reassigning the parameter only feeds the device-space bounds to the log; the emitted
            // clip is already set.
            xclip = t.createTransformedShape(xclip);
            cb = xclip.getBounds2D();
            logger.info("> clip(y)={}, {}, {}, {}",
                    cb.getX(), cb.getY(), cb.getWidth(), cb.getHeight()
            );
        }
    }

    private void applyClip() {
        applyClip(getClip());
    }

    private void restoreClip() {
        gRestore();
    }

    /**
     * The clip is saved first, then stroke state, then color; if applyStroke already filled the
     * outline, no path is stroked. applyStyles gets null, so here it sets color and opacity and
     * never draws an image.
     */
    @Override
    public void draw(final Shape shape) {
        applyClip();
        if (applyStroke(shape)) {
            if (applyStyles(null)) {
                final PathIterator iterator = shape.getPathIterator(getTransform());
                applyPath(iterator, PATH_STROKE);
            }
        }
        restoreClip();
    }

    /**
     * Emits no clip of its own; fill and applyStroke call it inside a clip bracket their caller
     * has already saved.
     */
    private void fillImpl(final Shape s) {
        if (applyStyles(s)) {
            final PathIterator iterator = s.getPathIterator(getTransform());
            applyPath(iterator, PATH_FILL);
        }
    }

    @Override
    public void fill(final Shape shape) {
        applyClip();
        fillImpl(shape);
        restoreClip();
    }

    /**
     * The outline is built at (x, y) in user space; fill then applies transform, clip and paint as
     * for any shape.
     */
    @Override
    public void drawGlyphVector(GlyphVector g, float x, float y) {
        final Shape glyphOutline = g.getOutline(x, y);
        fill(glyphOutline);
    }

    @Override
    public void drawString(final String str, final float x, final float y) {
        if (str == null) {
            throw new NullPointerException("String is null");
        }
        applyClip();
        Font font = getFont();
        // Text goes out in device space, as paths do.
        final AffineTransform t = getTransform();
        final Point2D at = t.transform(new Point2D.Float(x, y), null);
        // For example, 12-point text under scale 2 is selected at 24 points and shown at the
        // transformed point.
        final float size = (float) (font.getSize2D() * Math.sqrt(Math.abs(t.getDeterminant())));

        final long fntPtr =
                selectFont(font.getFontName(), size, font.getStyle());
        logger.info("              set font = {}...", fntPtr);
        // A zero handle means no font was selected, so nothing is shown; releaseFont is still
        // called with the handle.
        if (fntPtr != 0) {
            show((float) at.getX(), (float) at.getY(), str);
        }
        logger.info("              show text <{} at {},{}>...", str, at.getX(), at.getY());
        releaseFont(fntPtr);
        restoreClip();
    }

    @Override
    public void drawString(AttributedCharacterIterator iterator, float x, float y) {
        logger.info("    draw string via iterator");
        if (iterator == null) {
            throw new NullPointerException("AttributedCharacterIterator is null");
        }
        // The layout draws onto this same object, so the clip, transform and paint set here apply
        // to the text.
        TextLayout textlayout = new TextLayout(iterator, getFontRenderContext());
        textlayout.draw(this, x, y);

    }

    /**
     * Grabs width x height pixels as packed ARGB ints, row by row with stride width, so pixel (x,
     * y) is at y * width + x; a 3 x 2 image gives 6 ints. Returns null for a null image, a failed
     * or interrupted grab, or an aborted image.
     */
    private int[] getBuf(final Image img, final int width, final int height) {
        if (img == null) {
            return null;
        }
        int argbBuf[] = new int[width * height];
        PixelGrabber pg =
                new PixelGrabber(img, 0, 0
                        , width, height, argbBuf, 0, width);
        try {
            if (!pg.grabPixels()) {
                return null;
            }
        } catch (InterruptedException e) {
            return null;
        }
        if ((pg.getStatus() & ImageObserver.ABORT) != 0) {
            return null;
        }
        return argbBuf;
    }

    /**
     * Passes the pixels with a six-entry matrix in AffineTransform.getMatrix order: scaleX,
     * shearY, shearX, scaleY, translateX, translateY.
     */
    private void drawImageImpl(final int[] argbBuf,
                               final int x, final int y, final int width, final int height,
                               final AffineTransform transform) {
        double transMatr[] = new double[6];
        transform.getMatrix(transMatr);
        logger.info("draw.image(bytes={}, x={}, y={}, w={}, h={}, t={}, {}, {}, {}, {}, {})",
                argbBuf.length, x, y, width, height,
                transMatr[0],
                transMatr[1],
                transMatr[2],
                transMatr[3],
                transMatr[4],
                transMatr[5]
        );
        image(argbBuf, x, y, width, height, transMatr);
    }

    @Override
    public boolean drawImage(final Image img,
                             final int x, final int y, final int width, final int height,
                             final Color backgroundColor, final ImageObserver observer) {
        // Pixels are grabbed before applyClip, so a failed grab returns false and leaves the state
        // stack untouched. The image is scaled to width x height first.
        final int[] argbBuf = getBuf(img == null || width <= 0 || height <= 0 ? img
                : img.getScaledInstance(width, height, Image.SCALE_DEFAULT), width, height);
        if (argbBuf == null) {
            return false;
        }
        applyClip();
        // Image opacity comes only from the composite's alpha, since the paint is not applied
        // here.
        applyAlpha();
        drawImageImpl(argbBuf, x, y, width, height, getTransform());
        restoreClip();
        return true;
    }

    /**
     * Renders the paint over the shape's device-space bounds r into an image and places it at r,
     * clipped to the shape, with an identity transform because r is already in device units. This
     * clip is a nested save inside the caller's clip bracket. The paint context is disposed even
     * when the pixels cannot be grabbed.
     */
    private void drawGradientAsBackground(final Shape shape, final Paint paint) {
        GraphicsConfiguration conf = getDeviceConfiguration();
        PaintContext context =
                paint.createContext(
                        conf.getColorModel(), conf.getBounds(),
                        shape.getBounds2D(), getTransform(),
                        getRenderingHints()
                );
        Rectangle r =
                getTransform().createTransformedShape(shape).getBounds();
        // The raster's pixel (0, 0) corresponds to device point (r.x, r.y).
        Raster raster = context.getRaster(r.x, r.y, r.width, r.height);
        ColorModel cmodel = context.getColorModel();
        BufferedImage bfi = new BufferedImage(cmodel,
                raster.createCompatibleWritableRaster(),
                cmodel.isAlphaPremultiplied(), null);
        // Copying into a BufferedImage gives PixelGrabber an Image to read from.
        bfi.setData(raster);

        final int[] argbBuf = getBuf(bfi, r.width, r.height);
        if (argbBuf != null) {
            applyClip(shape);
            logger.info("drawGradient(2)");
            drawImageImpl(argbBuf, r.x, r.y, r.width, r.height, new AffineTransform());
            restoreClip();
        }

        context.dispose();
    }

    /**
     * Draws the shape with the composite into an ARGB image sized to its device bounds, then
     * places that image clipped to the shape. A shape with empty bounds draws nothing.
     */
    private void drawCustomComposite(final Shape shape, final Composite composite) {

        final Rectangle r =
                getTransform().createTransformedShape(shape).getBounds();
        if (r.isEmpty()) {
            return;
        }
        final BufferedImage bfi = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
        // The composite blends against the image's transparent pixels, not against what is already
        // drawn on the native target.
        Graphics2D g2 = (Graphics2D) bfi.getGraphics();
        // The image's origin is the bounds' corner.
        g2.translate(-r.x, -r.y);
        // With the translation, this maps user space onto the image so the shape lands at its
        // device position minus the corner.
        g2.transform(getTransform());
        g2.setPaint(getPaint());
        g2.setComposite(composite);
        g2.fill(shape);
        g2.dispose();

        final int[] argbBuf = getBuf(bfi, r.width, r.height);
        if (argbBuf != null) {
            applyClip(shape);
            logger.info("custom compose: bounds = {}, type = {}, image buffer = {}",
                    r, composite, argbBuf.length
            );
            // Identity transform, because the pixels already sit at device position (r.x, r.y).
            drawImageImpl(argbBuf, r.x, r.y, r.width, r.height, new AffineTransform());
            restoreClip();
        }

    }

    /**
     * beginPaint and endPaint add one outer save and restore, so they must be called in pairs
     * around the drawing calls.
     */
    public void beginPaint() {
        gSave();
    }

    public void endPaint() {
        gRestore();
    }

    /**
     * applyPath calls newPath, then moveTo, lineTo, curveTo or closePath for each segment, then
     * one of fill, eoFill, stroke, clip or eoClip.
     */
    private native void newPath();

    private native void moveTo(float x, float y);

    private native void lineTo(float x, float y);

    private native void curveTo(float x1, float y1, float x2, float y2, float x3, float y3);

    private native void curveToV(float x2, float y2, float x3, float y3);

    private native void closePath();

    private native void gSave();

    private native void gRestore();

    private native void setLineWidth(float f);

    private native void setLineCap(int s);

    private native void setLineJoin(int s);

    private native void setMiterLimit(float f);

    private native void setDash(int len, float[] arr, float phase);

    private native void setOpacity(float value, boolean fillOnly);

    private native void setRgbColor(float red, float green, float blue);

    private native void setCmykColor(float cyan, float magenta, float yellow, float black);

    private native void fill();

    private native void eoFill();

    private native void stroke();

    /**
     * Takes packed ARGB ints row by row and a six-entry matrix as prepared by drawImageImpl.
     */
    private native void image(int[] argb, int x, int y, int width, int height, double[] transform);

    private native void show(float x, float y, String text);

    /**
     * Returns a font handle that drawString treats as no font when it is zero and passes to
     * releaseFont after use.
     */
    private native long selectFont(String fontname, float fontsize, int style);

    private native void releaseFont(long fontref);

    private native void clip();

    private native void eoClip();

}

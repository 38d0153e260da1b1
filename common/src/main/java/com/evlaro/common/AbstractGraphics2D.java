/*
 * Holds the whole Graphics2D state in fields and routes the many shape, text and image overloads
 * into a few drawing calls that a subclass renders. The transform is changed in place by
 * translate, rotate, scale, shear and transform, while getTransform and setTransform copy it. The
 * clip is stored already mapped to device space and is mapped back through the inverse transform
 * when read. Every image overload passes through drawImageScaled, which briefly scales the
 * transform so the image reaches the six-argument drawImage at its own pixel size, then restores
 * the transform.
 */
package com.evlaro.common;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * Keeps the Graphics2D state and reduces every drawing call to the few that a subclass renders:
 * draw(Shape), fill(Shape), drawGlyphVector, the float forms of drawString and
 * drawImage(Image, x, y, width, height, Color, ImageObserver).
 */
public abstract class AbstractGraphics2D extends Graphics2D {

    /**
     * Shared by all instances; it stays null until setLogger or a subclass assigns it.
     */
    protected static Logger logger;

    private Composite composite = AlphaComposite.SrcOver;
    /**
     * Only getTransform and setTransform hand it out or take it in, and both copy, so no caller
     * holds this object.
     */
    private AffineTransform transform = new AffineTransform();
    // Held in device space, so later transform changes leave it where it was; null is no clip.
    private Shape deviceClip;
    /**
     * Starts empty, and absent keys read as null.
     */
    private RenderingHints hints = new RenderingHints(null);
    private Paint paint = Color.black;
    /**
     * Follows paint only while the paint is a Color; setting a GradientPaint leaves the last Color
     * here.
     */
    private Color color = Color.black;
    private Stroke stroke = new BasicStroke();
    private Font font = new Font(Font.DIALOG, Font.PLAIN, 12);
    /**
     * Read only by clearRect.
     */
    private Color background = Color.white;

    static void setLogger(Logger logger) {
        AbstractGraphics2D.logger = logger;
    }

    // State

    @Override
    public Composite getComposite() {
        return composite;
    }

    @Override
    public void setComposite(Composite comp) {
        composite = comp;
    }

    @Override
    public void setPaintMode() {
        // Restores SrcOver, the composite every new instance starts with.
        composite = AlphaComposite.SrcOver;
    }

    /**
     * The host has no XOR mode, so drawing goes on as before.
     */
    @Override
    public void setXORMode(Color c1) {
    }

    @Override
    public Paint getPaint() {
        return paint;
    }

    @Override
    public void setPaint(Paint paint) {
        // A null paint leaves the current one, as Graphics2D specifies.
        if (paint == null) {
            return;
        }
        this.paint = paint;
        if (paint instanceof Color c) {
            color = c;
        }
    }

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public void setColor(Color c) {
        // A null colour is ignored too, through the check in setPaint.
        setPaint(c);
    }

    @Override
    public Color getBackground() {
        return background;
    }

    @Override
    public void setBackground(Color color) {
        // Stored even when null; clearRect then passes null to setPaint, which ignores it, so the
        // rectangle is filled with the current paint.
        background = color;
    }

    @Override
    public Stroke getStroke() {
        return stroke;
    }

    @Override
    public void setStroke(Stroke s) {
        stroke = s;
    }

    @Override
    public Font getFont() {
        return font;
    }

    @Override
    public void setFont(Font font) {
        // A null font leaves the current one, as setPaint does for paint.
        if (font != null) {
            this.font = font;
        }
    }

    @Override
    public FontMetrics getFontMetrics(Font f) {
        // Measures the font passed in, not the current one, and builds new metrics on each call.
        return new AbstractFontMetrics(f);
    }

    @Override
    public FontRenderContext getFontRenderContext() {
        // The context takes the transform without its translation.
        AffineTransform t = new AffineTransform(
                transform.getScaleX(), transform.getShearY(),
                transform.getShearX(), transform.getScaleY(), 0, 0);
        // Each flag is true only when its hint equals the ON value, so an absent or DEFAULT hint
        // gives false; after translate(10, 0) and scale(2, 2) the context carries scale 2 and no
        // offset.
        return new FontRenderContext(t,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON.equals(hints.get(RenderingHints.KEY_TEXT_ANTIALIASING)),
                RenderingHints.VALUE_FRACTIONALMETRICS_ON.equals(hints.get(RenderingHints.KEY_FRACTIONALMETRICS)));
    }

    @Override
    public GraphicsConfiguration getDeviceConfiguration() {
        return new AbstractGraphicsConfiguration();
    }

    @Override
    public Object getRenderingHint(RenderingHints.Key hintKey) {
        return hints.get(hintKey);
    }

    @Override
    public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
        hints.put(hintKey, hintValue);
    }

    @Override
    public void setRenderingHints(Map<?, ?> hints) {
        // Starts a fresh map, so hints set earlier and absent from the argument are dropped;
        // addRenderingHints below keeps them.
        this.hints = new RenderingHints(null);
        this.hints.putAll(hints);
    }

    @Override
    public void addRenderingHints(Map<?, ?> hints) {
        this.hints.putAll(hints);
    }

    @Override
    public RenderingHints getRenderingHints() {
        // Handed out as a clone, so changes by the caller do not reach this state.
        return (RenderingHints) hints.clone();
    }

    // Transform

    @Override
    public AffineTransform getTransform() {
        return new AffineTransform(transform);
    }

    @Override
    public void setTransform(AffineTransform tx) {
        transform = new AffineTransform(tx);
    }

    @Override
    public void transform(AffineTransform tx) {
        // Concatenation applies tx to user coordinates first, before the transform already in
        // place.
        transform.concatenate(tx);
    }

    @Override
    public void translate(int x, int y) {
        transform.translate(x, y);
    }

    @Override
    public void translate(double tx, double ty) {
        transform.translate(tx, ty);
    }

    @Override
    public void rotate(double theta) {
        transform.rotate(theta);
    }

    @Override
    public void rotate(double theta, double x, double y) {
        transform.rotate(theta, x, y);
    }

    @Override
    public void scale(double sx, double sy) {
        transform.scale(sx, sy);
    }

    @Override
    public void shear(double shx, double shy) {
        transform.shear(shx, shy);
    }

    // Clip, given and returned in user space

    @Override
    public Shape getClip() {
        if (deviceClip == null) {
            return null;
        }
        try {
            // Example: after translate(100, 0) and setClip(0, 0, 20, 20) the stored clip is 100,0
            // to 120,20; after a further scale(2, 2) this returns 0,0 to 10,10.
            return transform.createInverse().createTransformedShape(deviceClip);
        } catch (NoninvertibleTransformException e) {
            // A degenerate transform has no user space to express the clip in.
            return null;
        }
    }

    @Override
    public void setClip(Shape clip) {
        // Mapped with the transform current at this call, so later transform changes do not move
        // the clip.
        deviceClip = clip == null ? null : transform.createTransformedShape(clip);
    }

    @Override
    public void setClip(int x, int y, int width, int height) {
        setClip(new Rectangle(x, y, width, height));
    }

    @Override
    public void clip(Shape s) {
        if (deviceClip == null || s == null) {
            // With no clip yet the shape becomes the clip; a null shape clears it.
            setClip(s);
            return;
        }
        // Intersecting as Areas in device space compares each shape under the transform of its own
        // call; after translate(100, 0), setClip(0, 0, 20, 20) and clip(10, 10, 20, 20), the clip
        // is the device square 110,10 to 120,20.
        Area area = new Area(deviceClip);
        area.intersect(new Area(transform.createTransformedShape(s)));
        deviceClip = area;
    }

    @Override
    public void clipRect(int x, int y, int width, int height) {
        clip(new Rectangle(x, y, width, height));
    }

    @Override
    public Rectangle getClipBounds() {
        Shape c = getClip();
        // Bounds of the user-space clip, so a clip set before a rotation comes back as its
        // enclosing rectangle.
        return c == null ? null : c.getBounds();
    }

    @Override
    public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
        if (onStroke) {
            // The outline is built in user space and then transformed, so the stroke width grows
            // with the scale.
            s = stroke.createStrokedShape(s);
        }
        // The rectangle is tested in device space, against the transformed shape.
        return transform.createTransformedShape(s).intersects(rect);
    }

    // Shapes

    @Override
    public void drawLine(int x1, int y1, int x2, int y2) {
        draw(new Line2D.Float(x1, y1, x2, y2));
    }

    @Override
    public void drawRect(int x, int y, int width, int height) {
        draw(new Rectangle(x, y, width, height));
    }

    @Override
    public void fillRect(int x, int y, int width, int height) {
        fill(new Rectangle(x, y, width, height));
    }

    @Override
    public void clearRect(int x, int y, int width, int height) {
        // Paint is swapped around the fill so that the subclass's fill sees the background as the
        // paint.
        Paint saved = paint;
        setPaint(background);
        fillRect(x, y, width, height);
        setPaint(saved);
    }

    @Override
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        draw(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
    }

    @Override
    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        fill(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
    }

    @Override
    public void drawOval(int x, int y, int width, int height) {
        draw(new Ellipse2D.Float(x, y, width, height));
    }

    @Override
    public void fillOval(int x, int y, int width, int height) {
        fill(new Ellipse2D.Float(x, y, width, height));
    }

    @Override
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        draw(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.OPEN));
    }

    @Override
    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        // PIE closes the filled arc through the centre of its ellipse; drawArc uses OPEN and
        // leaves the outline open.
        fill(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.PIE));
    }

    @Override
    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
        // No points draws nothing; a single point gives a path holding only a moveTo.
        if (nPoints < 1) {
            return;
        }
        Path2D.Float path = new Path2D.Float();
        path.moveTo(xPoints[0], yPoints[0]);
        for (int i = 1; i < nPoints; i++) {
            path.lineTo(xPoints[i], yPoints[i]);
        }
        draw(path);
    }

    @Override
    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        // Polygon closes the outline back to the first point, unlike drawPolyline.
        draw(new Polygon(xPoints, yPoints, nPoints));
    }

    @Override
    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        fill(new Polygon(xPoints, yPoints, nPoints));
    }

    // Text

    @Override
    public void drawString(String str, int x, int y) {
        // The int forms widen to the float forms, which the subclass renders.
        drawString(str, (float) x, (float) y);
    }

    @Override
    public void drawString(AttributedCharacterIterator iterator, int x, int y) {
        drawString(iterator, (float) x, (float) y);
    }

    // Images

    /**
     * Draws the whole image into the given rectangle, scaling it through the transform when the
     * rectangle is not the image's own size.
     */
    private boolean drawImageScaled(Image img, int x, int y, int width, int height,
                                    Color bgcolor, ImageObserver observer) {
        int imageWidth = img.getWidth(observer);
        int imageHeight = img.getHeight(observer);
        // A size that is not yet known (negative) or zero draws nothing and reports false.
        if (imageWidth <= 0 || imageHeight <= 0) {
            return false;
        }
        if (imageWidth == width && imageHeight == height) {
            // At its own size the image goes straight to the six-argument drawImage.
            return drawImage(img, x, y, width, height, bgcolor, observer);
        }
        // Otherwise the origin moves to x,y and the scale maps image pixels onto the rectangle: a
        // 2 x 1 image drawn at 5,6 into 20 x 10 gets scale 10 and offset 5,6.
        AffineTransform saved = getTransform();
        translate(x, y);
        scale((double) width / imageWidth, (double) height / imageHeight);
        try {
            return drawImage(img, 0, 0, imageWidth, imageHeight, bgcolor, observer);
        } finally {
            // Restored in finally, so an exception in the subclass does not leave the scaled
            // transform behind.
            setTransform(saved);
        }
    }

    @Override
    public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
        return drawImage(img, x, y, null, observer);
    }

    @Override
    public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
        // If the size is not yet known, drawImageScaled reports false.
        return drawImageScaled(img, x, y, img.getWidth(observer), img.getHeight(observer), bgcolor, observer);
    }

    @Override
    public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
        return drawImageScaled(img, x, y, width, height, null, observer);
    }

    @Override
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
                             int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
        return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer);
    }

    @Override
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
                             int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) {
        int width = Math.abs(sx2 - sx1);
        int height = Math.abs(sy2 - sy1);
        // An empty source rectangle draws nothing but still reports true.
        if (width == 0 || height == 0) {
            return true;
        }
        // The source rectangle is copied out, then scaled onto the destination rectangle.
        BufferedImage part = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = part.createGraphics();
        // The source corners are passed in their given order, so a reversed source rectangle comes
        // out mirrored in the copy.
        g.drawImage(img, 0, 0, width, height, sx1, sy1, sx2, sy2, observer);
        g.dispose();
        // The copy is placed at the smaller destination corner and scaled to the destination's
        // absolute size.
        return drawImageScaled(part, Math.min(dx1, dx2), Math.min(dy1, dy2),
                Math.abs(dx2 - dx1), Math.abs(dy2 - dy1), bgcolor, observer);
    }

    @Override
    public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
        AffineTransform saved = getTransform();
        // A null xform draws with the current transform alone; otherwise xform applies to the
        // image before the current transform.
        if (xform != null) {
            transform(xform);
        }
        try {
            return drawImage(img, 0, 0, obs);
        } finally {
            setTransform(saved);
        }
    }

    @Override
    public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
        // A null op draws the image as is; filter with a null destination makes a new image.
        drawImage(op == null ? img : op.filter(img, null), x, y, null);
    }

    @Override
    public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
        BufferedImage image;
        if (img instanceof BufferedImage bi) {
            image = bi;
        } else {
            // The pixels are copied into a raster that starts at 0,0; the image's own origin goes
            // into the transform.
            ColorModel cm = img.getColorModel();
            WritableRaster raster = cm.createCompatibleWritableRaster(img.getWidth(), img.getHeight());
            // The translated child lets copyData write the image's own coordinates, starting at
            // minX,minY, into the raster's 0,0.
            img.copyData(raster.createWritableTranslatedChild(img.getMinX(), img.getMinY()));
            image = new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);
        }
        AffineTransform at = xform == null ? new AffineTransform() : new AffineTransform(xform);
        // Offsetting by the image's minimum puts pixel 0,0 of the copy where the image's first
        // pixel belongs.
        at.translate(img.getMinX(), img.getMinY());
        drawImage(image, at, null);
    }

    @Override
    public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
        RenderedImage rendering = img.createDefaultRendering();
        AffineTransform at = xform == null ? new AffineTransform() : new AffineTransform(xform);
        at.translate(img.getMinX(), img.getMinY());
        // Maps rendering pixels to the renderable image's units: a renderable 2 units wide with a
        // rendering 200 pixels wide gives scale 0.01.
        at.scale(img.getWidth() / rendering.getWidth(), img.getHeight() / rendering.getHeight());
        drawRenderedImage(rendering, at);
    }

    // Nothing is read back from the host, so there is nothing to copy.
    @Override
    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
    }

    /**
     * Nothing is held, so the state stays usable after this call.
     */
    @Override
    public void dispose() {
    }
}

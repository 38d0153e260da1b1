package com.evlaro.svg;

import com.evlaro.svg.util.ReversePathIterator;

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

import org.apache.batik.ext.awt.RgbCmykColor;

/**
 * Graphics2D implementation that forwards drawing primitives to the native side.
 *
 */
public class InDesignGraphics2DImpl extends AbstractGraphics2D {
    private static final int PATH_STROKE = 1;
    private static final int PATH_FILL = 2;
    private static final int PATH_CLIP = 3;


    private long graphicsPort;
    private long session;

    private int flags;
    private boolean flatteningBeingPerformed;


    private long db;

    public InDesignGraphics2DImpl() {}

	@Override
	public Graphics create() {
		// Composite, transform, clip, rendering hints, paint, stroke and font are copied; the copy
		// shares the same native handles.
		Graphics2D graphics = new InDesignGraphics2DImpl(graphicsPort, session, flags, flatteningBeingPerformed, db);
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
     * @param gport port ID for Graphics
     */
	public InDesignGraphics2DImpl( long gport, long session, int flags, boolean underFlattening, long db) {
        super();
        this.graphicsPort = gport;
        this.session = session;
        this.flags = flags;
        this.flatteningBeingPerformed = underFlattening;
        this.db = db;
    }

	private void applyAlpha () {
		float alpha = 1.0f;
    	Composite comp = getComposite();
    	if (comp != null && comp instanceof AlphaComposite) {
			AlphaComposite alcomp = (AlphaComposite) comp;
    		alpha = alcomp.getAlpha();
    	}
    	setopacity(alpha, true);
	}
    
    
    /**
     * Returns false when the shape has already been painted as an image (non-Color paint or
     * non-alpha composite); the caller must then skip emitting its own path.
     */
    private boolean applyStyles(Shape s) {
        Paint pnt = getPaint();
        if (pnt instanceof Color) {
        	Color cc = (Color) pnt;
        	if (cc instanceof RgbCmykColor) {
        		RgbCmykColor cmyk = (RgbCmykColor) cc;
            	setcmykcolor(cmyk.getC(), cmyk.getM(), cmyk.getY(), cmyk.getK());
        	} else {
        		// Plain black is sent as pure K in CMYK rather than as RGB.
        		if (cc.equals(Color.black))
        			setcmykcolor(0, 0, 0, 1);
        		else
        			setrgbcolor(cc.getRed() / 255f, cc.getGreen() / 255f, cc.getBlue() / 255f);
        	}
        	// Colour alpha of 255 falls back to the composite's alpha; other values, e.g.
        	// 128, become an opacity of 128/255 ≈ 0.502, and 0 an opacity of 0.
        	if (cc.getAlpha() != 255)
        		setopacity((float)(cc.getAlpha()) / 255f, true);
        	else
        		applyAlpha();
        } else if (pnt != null && s != null) {
        	applyAlpha();
        	// draw the paint as an image clipped to the s shape
        	drawGradientAsBackground(s, pnt);
        	return false;	// is drawn as an image
        }
        Composite comp = getComposite();
        if (comp != null && !(comp instanceof AlphaComposite) && s != null) {
        	drawCustomComposite(s, comp);
        	return false;
        }
        return true;
    }

	private void applyPath(PathIterator pi, int kind) {
        float[] coord = new float[6];
        // The current point and the subpath's start, for turning quadratic segments into cubic.
        float curX = 0f, curY = 0f, startX = 0f, startY = 0f;
        newpath();
        while (!pi.isDone()) {
        		int retSeg = pi.currentSegment(coord);
        		switch (retSeg) {
        		case PathIterator.SEG_MOVETO:
        			moveto(coord[0], coord[1]);
        			startX = curX = coord[0];
        			startY = curY = coord[1];
        			break;
        		case PathIterator.SEG_LINETO:
        			lineto(coord[0], coord[1]);
        			curX = coord[0];
        			curY = coord[1];
        			break;
        		case PathIterator.SEG_CUBICTO:
        			curveto(coord[0], coord[1], coord[2], coord[3], coord[4], coord[5]);
        			curX = coord[4];
        			curY = coord[5];
        			break;
        		case PathIterator.SEG_QUADTO:
        			// The cubic's control points lie two thirds of the way to the quadratic's one.
        			curveto(curX + 2f / 3f * (coord[0] - curX), curY + 2f / 3f * (coord[1] - curY),
        					coord[2] + 2f / 3f * (coord[0] - coord[2]), coord[3] + 2f / 3f * (coord[1] - coord[3]),
        					coord[2], coord[3]);
        			curX = coord[2];
        			curY = coord[3];
        			break;
        		case PathIterator.SEG_CLOSE:
        			closepath();
        			curX = startX;
        			curY = startY;
        			break;
          		default:
          			break;
        		}
      		pi.next();
        }
      	// The winding rule decides between even-odd and nonzero fill or clip. Any other kind only
      	// builds the path without painting it.
      	if (kind == PATH_FILL) {
      		if (pi.getWindingRule() == PathIterator.WIND_EVEN_ODD) 
      			eofill();	    	
      		else
      			fill();
      	} else
      	if (kind == PATH_STROKE)
      		stroke();	    	
      	else
          	if (kind == PATH_CLIP) {
          		if (pi.getWindingRule() == PathIterator.WIND_EVEN_ODD) 
          			eoclip();	    	
          		else
          			clip();
          	}
    }

    /**
     * Returns false when the stroke has been turned into a filled outline instead; the caller must
     * then not stroke the path.
     */
    private boolean applyStroke(Shape s) {
        Stroke ss = getStroke();
        if (ss != null) {
            if (!(ss instanceof BasicStroke)) {
            	setlinewidth(1.0f);
                Shape strokedShape = ss.createStrokedShape(s);
                fillImpl(strokedShape);
                return false;
            }
            BasicStroke currStroke = (BasicStroke) ss;
            java.awt.geom.AffineTransform xform = getTransform();
            float[] ff = currStroke.getDashArray();
            // Dash lengths and width go out in device units, scaled by the transform's uniform
            // scale whatever its rotation.
            float scale = (float)Math.sqrt(Math.abs(xform.getDeterminant()));
            if (ff != null) {
                for (int i = 0; i < ff.length; i++)
                    ff[i] *= scale;
                setdash(ff.length, ff, currStroke.getDashPhase() * scale);
            }
            setlinecap(currStroke.getEndCap());
            setlinejoin(currStroke.getLineJoin());
            if (currStroke.getLineJoin() == BasicStroke.JOIN_MITER)
            	setmiterlimit(currStroke.getMiterLimit());  	
            
            // A single native line width cannot express non-uniform scaling, so the stroke is
            // outlined in Java and filled.
            if (xform.getScaleX() != xform.getScaleY()) {
            	setlinewidth(0.1f);
            	Shape strokedShape = ss.createStrokedShape(s);
            	fillImpl(strokedShape);
                return false;
            } else {
            	// Width is in device units, e.g. width 1.5 at scale 2 gives 3.0; width 0.5 at
            	// scale 0.01 gives 0.005, which is outlined instead.
            	float width = currStroke.getLineWidth() * scale;
            	if (width < 0.01f) {	// such small values strongly depends on resolution
                	setlinewidth(0.1f);
                	Shape strokedShape = ss.createStrokedShape(s);
                	fillImpl(strokedShape);
                	return false;
            	}
            	setlinewidth(width);
            }	
        } else {
        	setlinewidth(1.0f);
        	setlinecap(BasicStroke.CAP_SQUARE);
            setlinejoin(BasicStroke.JOIN_ROUND);
            setmiterlimit(0f);
        }
        return true;
    }

    
    /**
     * Counts the turning direction of consecutive, non-overlapping triples of points: a positive
     * cross product counts as counterclockwise, a negative one as clockwise, and collinear triples
     * count as neither. Returns true only when counterclockwise triples outnumber clockwise ones,
     * so an empty path gives false.
     */
    private boolean needsReversedPath (PathIterator pi) {
    	float[] coord = new float[6];
    	int clockwise = 0;
    	int counterclockwise = 0;
        float[] poly3collector = new float[6];
    	int index = 0;
        float startX = 0f;
        float startY = 0f;
    	boolean startnotset = true;

    	while (!pi.isDone()) {
    		int retSeg = pi.currentSegment(coord);
    		switch (retSeg) {
    		case PathIterator.SEG_MOVETO:
    		case PathIterator.SEG_LINETO:
            	if (startnotset) {
            		startX = coord[0];
            		startY = coord[1];
            		startnotset = false;
            	}
            	poly3collector[2*index] = coord[0];
            	poly3collector[2*index+1] = coord[1];
            	index = (index + 1) % 3;
            	if (index == 0) {	// ready for processing
            		float signLen = getCrossProductSignedLength (poly3collector[0], poly3collector[1], poly3collector[2], poly3collector[3], poly3collector[4], poly3collector[5]);
            		if (signLen > 0)
            			counterclockwise++;
            		else
            			if (signLen < 0)
                			clockwise++;
            	}
    			break;
    		case PathIterator.SEG_CLOSE:
            	startnotset = true;
            	// When a subpath closes with two points pending, its first point completes the
            	// triple.
            	if (index == 2) {	// ready for processing
            		float signLen = getCrossProductSignedLength (poly3collector[0], poly3collector[1], poly3collector[2], poly3collector[3], startX, startY);
            		if (signLen > 0)
            			counterclockwise++;
            		else
            			if (signLen < 0)
                			clockwise++;
                	index = 0;
            	}
    			break;
      		default:
      			break;
    		}
    		pi.next();
    	}
	    
    	return (clockwise - counterclockwise) < 0;
    }

    private static float getCrossProductSignedLength (float x1, float y1, float x2, float y2, float x3, float y3) {
		float dx12 = x2 - x1;
		float dy12 = y2 - y1;
		float dx13 = x3 - x1;
		float dy13 = y3 - y1;
		// Example: (0,0), (1,0), (0,1) gives 1*1 - 0*0 = 1, which counts as counterclockwise.
		return dx12*dy13 - dx13*dy12;
    }

    /**
     * Sets the current clip to the intersection of the specified Shape and the
     * current Clip.
     *
     * @param  xclip  clip shape.
     */
	private void applyClip (Shape xclip) {
		// gsave runs even for a null clip, so every applyClip must be paired with exactly one
		// restoreClip to keep the native state stack balanced.
		gsave();
		if (xclip != null) {
			PathIterator pi = null;
			AffineTransform t = getTransform();
			if (flatteningBeingPerformed) {
				// Flattening turns curves into line segments, because needsReversedPath only reads
				// MOVETO and LINETO points. A flatness of 10.0 is coarse but enough to judge
				// direction. The flattened iterator is used up by the check, so a fresh iterator
				// is taken for the actual clip.
				FlatteningPathIterator fp = new FlatteningPathIterator(xclip.getPathIterator(t), 10.0);
				if (needsReversedPath (fp))
					pi = ReversePathIterator.getReversePathIterator(xclip, t);
				else
					pi = xclip.getPathIterator(t);
			} else 
				pi = xclip.getPathIterator(t);
            applyPath(pi, PATH_CLIP);
            Rectangle2D cb = xclip.getBounds2D();
            // Logs the clip bounds first in user space, then in device space.
            logger.info("> clip(t)="+cb.getX()+", "+cb.getY()+", "+cb.getWidth()+", "+cb.getHeight());
            xclip = t.createTransformedShape(xclip);
            cb = xclip.getBounds2D();
            logger.info("> clip(y)="+cb.getX()+", "+cb.getY()+", "+cb.getWidth()+", "+cb.getHeight()); 
		}
    }

	private void applyClip () {
		applyClip (getClip());
	}

    private void restoreClip () {
		grestore();
    	
    }
 
/**
     * Draw a Shape s
	 * @param s a shape
	 */
    @Override
    public void draw(Shape s) {
    	// Clip is set before styles, so stroke and fill settings are discarded by the matching
    	// restoreClip.
    	applyClip();
        if (applyStroke(s))
            if (applyStyles(null))
            	applyPath(s.getPathIterator(getTransform()), PATH_STROKE);
		restoreClip();
    }

    private void fillImpl(final Shape s) {
        if (applyStyles(s))
        	applyPath(s.getPathIterator(getTransform()), PATH_FILL);
    }
    

    /**
     * Fill a Shape s
	 * @param s a shape
	 */
    @Override
    public void fill(Shape s) {
    	applyClip();
    	fillImpl(s);
    	restoreClip();
    }


    /**
     * Renders the text specified by the specified GlyphVector.
     * @param g GlyphVector to render
     * @param x position X
     * @param y position Y
     */
    @Override
    public void drawGlyphVector(GlyphVector g, float x, float y) {
		Shape glyphOutline = g.getOutline(x, y);
		fill(glyphOutline);
    }

    /**
     * Renders the text specified by the specified String.
     * @param str the specifiead string
     * @param x position X
     * @param y position Y
     */
    @Override
    public void drawString(String str, float x, float y) {
    	if (str == null) {
			throw new NullPointerException("String is null");
    	}
		applyClip();
		Font font = getFont();
		// Position and size go out in device space, as paths do.
		AffineTransform t = getTransform();
		Point2D at = t.transform(new Point2D.Float(x, y), null);
		long fntPtr = selectfont(font.getFontName(), (float)(font.getSize2D() * Math.sqrt(Math.abs(t.getDeterminant()))), font.getStyle());
		logger.info("              set font = "+fntPtr+"...");
		// selectfont returns 0 when no font is selected; the text is then skipped, but releasefont
		// is still called.
		if(0 != fntPtr) {
			show((float)at.getX(), (float)at.getY(), str);
		}
		logger.info("              show text <"+str+" at "+at.getX()+","+at.getY()+">...");
		releasefont(fntPtr);
		restoreClip();
    }

    /**
     * Renders the text of the specified iterator applying its attributes to the
     * xy location.
     * @param iterator the specifiead string
     * @param x position X
     * @param y position Y
     */
    @Override
    public void drawString(AttributedCharacterIterator iterator, float x, float y){
		logger.info("    draw string via iterator");
	    	if (iterator == null)
			throw new NullPointerException("AttributedCharacterIterator is null");
		TextLayout textlayout = new TextLayout(iterator, getFontRenderContext());
	    	// TextLayout draws back through this graphics object, so each glyph fill applies the
	    	// clip itself.
	    	textlayout.draw(this, x, y);
    }

    /**
     * Returns null for a null image, an interrupted or failed grab, or an aborted image; callers
     * treat null as nothing to draw. Pixels are packed ARGB with a scanline stride of width.
     */
    private int[] getBuf(Image img, int width, int height) {
    	if (img == null) return null;
     	int[] argbBuf = new int[width * height];
    	PixelGrabber pg = new PixelGrabber(img, 0, 0, width, height, argbBuf, 0, width);
    	try {
    		if (!pg.grabPixels()) return null;
    	} catch (InterruptedException e) {
    		return null;
		}
    	if ((pg.getStatus() & ImageObserver.ABORT) != 0) return null;
    	return argbBuf;
    }

    private void drawImageImpl(int[] argbBuf, int x, int y, int width, int height, AffineTransform transform) {
    	double[] transMatr = new double[6];
    	transform.getMatrix(transMatr);
    	logger.info("draw.image(bytes="+argbBuf.length+", x="+x+", y="+y+", w="+width+", h="+height+", t="+transMatr[0]+", "+transMatr[1]+", "+transMatr[2]+", "+transMatr[3]+", "+transMatr[4]+", "+transMatr[5]+")");
    	image(argbBuf, x, y, width, height, transMatr);

    }

    /**
     * Draws the top-left width x height pixels of the specified image.
     * @param img    img  The image to be drawn. Nothing is drawn if
     * 				 null is specified.
     * @param x      x   The x coordinate of the image.
     * @param y      y   The y coordinate of the image.
     * @param bgcolor bgcolor   Ignored.
     * @param width  width	The width of the rectangle.
     * @param height height The height of the rectangle
     * @param observer observer   Ignored.
     * @return true if the image has been drawn; false if it has not
     * @see Image
     * @see ImageObserver 
     *
     */
    @Override
    public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
    	int[] argbBuf = getBuf(img, width, height);
    	// Returns before applyClip, so a failed grab leaves no unmatched gsave.
    	if (argbBuf == null) return false;
        applyClip();
        // Only the composite's alpha applies to images; bgcolor and observer are ignored.
        applyAlpha();
    	drawImageImpl(argbBuf, x, y, width, height, getTransform());
		restoreClip();
        return true;
    }


    private void drawGradientAsBackground (Shape s, Paint paint) {
    	GraphicsConfiguration conf = getDeviceConfiguration();
    	// The raster covers the shape's device-space bounds, so the image is drawn with an
    	// identity transform. It is clipped to s inside the clip already set by the caller.
    	PaintContext pctx = paint.createContext(conf.getColorModel(), conf.getBounds(), s.getBounds2D(), getTransform(), getRenderingHints());
        Rectangle r = getTransform().createTransformedShape(s).getBounds();
        Raster raster = pctx.getRaster(r.x, r.y, r.width, r.height);
        ColorModel cmodel = pctx.getColorModel();
        BufferedImage bfi = new BufferedImage(cmodel, raster.createCompatibleWritableRaster(), cmodel.isAlphaPremultiplied(), null);
        bfi.setData(raster);
        
        int[] argbBuf = getBuf(bfi, r.width, r.height);
        if (argbBuf != null) {
        	applyClip(s);
        	logger.info("drawGradient(2)");
        	drawImageImpl(argbBuf, r.x, r.y, r.width, r.height, new AffineTransform());
        	restoreClip();
        }
        // The context is disposed even when the pixels could not be grabbed.
        pctx.dispose();
    }

    private void drawCustomComposite(Shape s, Composite comp) {
        Rectangle r = getTransform().createTransformedShape(s).getBounds();
        // A shape with empty bounds draws nothing.
        if (r.isEmpty())
        	return;
        // The shape is rendered through Java2D with the custom composite and the current paint into
        // an ARGB image the size of its device bounds, whose origin is the bounds' corner.
        BufferedImage bfi = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = (Graphics2D)bfi.getGraphics();
        g2.translate(-r.x, -r.y);
        g2.transform(getTransform());
        g2.setPaint(getPaint());
        g2.setComposite(comp);
        g2.fill(s);
        g2.dispose();

        int[] argbBuf = getBuf(bfi, r.width, r.height);
        if (argbBuf != null) {
        	applyClip(s);
        	logger.info("custom compose: bounds = "+r+", type = "+comp+", image buffer = "+argbBuf.length);
        	drawImageImpl(argbBuf, r.x, r.y, r.width, r.height, new AffineTransform());
        	restoreClip();
        }
 
    }

    
    /**
     * beginPaint and endPaint bracket all drawing with one gsave/grestore pair.
     */
    public void beginPaint() {
    	gsave();
	}
	
	public void endPaint() {
    	grestore();
	}
	
    private native void newpath();
    private native void moveto(float x, float y);
    private native void lineto(float x, float y);
    private native void curveto(float x1, float y1, float x2, float y2, float x3, float y3);
    private native void curvetov(float x2, float y2, float x3, float y3);
    private native void closepath();
    private native void gsave();
    private native void grestore();
    private native void setlinewidth(float width);
    private native void setlinecap(int cap);
    private native void setlinejoin(int join);
    private native void setmiterlimit(float limit);
    private native void setdash(int count, float[] array, float phase);
    private native void setopacity(float alpha, boolean applyTransform);
    private native void setrgbcolor(float r, float g, float b);
    private native void setcmykcolor(float c, float m, float y, float k);
    private native void fill();
    private native void eofill();
    private native void stroke();
    private native void image(int[] argb, int x, int y, int width, int height, double[] matrix);
    private native void show(float x, float y, String text);
    private native long selectfont(String name, float size, int style);
    private native void releasefont(long font);
    private native void clip();
    private native void eoclip();

}

/*
 * Records Graphics2D drawing calls as primitives sorted into layers instead of painting pixels,
 * and writes them through a MiningWriter. Strokes, fills and images go into layers chosen by
 * getLayer, which groups device-space shapes by opacity and starts a new layer when a shape
 * overlaps earlier work by more than AreaGap. Text arrives through the AudibleCanvas callbacks,
 * which must be called in the order startString, then startChar/endChar for each character, then
 * endString. While a character is open, the drawing calls collect into a per-character buffer, and
 * endString merges those characters into one TextPrimitive. In parallel, startp and endp build a
 * markup record of character positions in xml_sb, which storeTo passes on after the layers and
 * then clears.
 */
package com.evlaro.svg;

import com.evlaro.svg.text.BoldTextComposer;
import com.evlaro.svg.text.ImagePrimitive;
import com.evlaro.svg.text.LayerSpec;
import com.evlaro.svg.text.LineTextComposer;
import com.evlaro.svg.text.MiningWriter;
import com.evlaro.svg.text.ParagraphTextComposer;
import com.evlaro.svg.text.Primitive;
import com.evlaro.svg.text.ShapeTextComposer;
import com.evlaro.svg.text.StrokePrimitive;
import com.evlaro.svg.text.TextComposer;
import com.evlaro.svg.text.TextPrimitive;
import com.sun.pdfview.AudibleCanvas;
import com.sun.pdfview.AudibleTextInfo;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.Writer;
import java.text.AttributedCharacterIterator;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class MiningGraphics2DImpl extends AbstractGraphics2D implements AudibleCanvas {


	/**
	 * Largest overlap, in device units, that two shapes may share in width or in height and still
	 * go into the same layer; an overlap 1.5 wide and 10 high is tolerated.
	 */
	protected static final float AreaGap = 2F;

	/**
	 * Set by startLayer or endLayer and cleared by the next getLayer call (other than key 999),
	 * which then creates a new layer.
	 */
	private boolean layerChanged = false;
	/**
	 * True between startImage and endImage, and drawImage drops any image painted then.
	 */
	protected boolean isMask = false;

	public MiningGraphics2DImpl() {
	}


	/**
	 * Forces a new layer at the next getLayer call.
	 */
	public void startLayer() {
		this.layerChanged = true;
	}

	public void setMultiPageContext(MultiPageCtx ctx) {
		this.ctx = ctx;
	}
	
	public MultiPageCtx getMultiPageContext() {
		return ctx;
	}
	
	public void endLayer() {
		this.layerChanged = true;
	}

	/**
	 * Ordered layer list that storeTo writes; create() hands the same Vector to copies, so their
	 * output lands here too.
	 */
	protected Vector<LayerSpec> layers;
	{
		this.layers = new Vector<LayerSpec>();
	}

	/**
	 * Returns the layer a primitive keyed by name (0 draw, 1 fill, 2 image, 3 text) should join,
	 * creating and appending one if needed, and records the shape's device outline in it.
	 */
	protected LayerSpec getLayer(int name, boolean makeNew, boolean withAlpha, Shape s) {
		Vector<LayerSpec> specs = layers;
		// Key 999 ignores shape, alpha and layerChanged: the first call adds a layer with a
		// 1000x1000 path and opacity 1, and later calls reuse it, adding an empty area each time.
		if (name == 999) {
			if (specs == null) {
				specs = new Vector<LayerSpec>();
			}
			for (int j=0; j<specs.size(); j++) {
				LayerSpec spec = specs.get(j);
				if (spec.key == name) {
					Area shapePath = new Area(new Rectangle());
					spec.paths.add(shapePath);
					return spec;
				}
			}
			LayerSpec spec = new LayerSpec(name);
			Area shapePath = new Area(new Rectangle(1000, 1000));
			spec.paths.add(shapePath);
			spec.opacity = 1.0F;
			specs.add(spec);
			return spec;
		}
		// A pending startLayer or endLayer overrides the caller's makeNew once.
		if (this.layerChanged) {
			this.layerChanged = false;
			makeNew = true;
		}
		// Text with no clip shares the first layer, creating it with a transformed 1000x1000 area
		// when the list is empty.
		if (s == null && name == 3) {
			if (specs.size() == 0) {
				LayerSpec spec = new LayerSpec(name);
				Area shapePath = new Area(new GeneralPath(this.getTransform().createTransformedShape(new Rectangle(1000, 1000))));
				spec.paths.add(shapePath);
				spec.opacity = 1.0F;
				specs.add(spec);
			}
			return specs.get(0);
		} else {
			// The shape is compared in device space, so the same user shape under different
			// transforms can land in different layers.
			Area shapePath = new Area(new GeneralPath(this.getTransform().createTransformedShape(s)));
			if (specs.size() == 0) {
				makeNew = true;
			}
			// Opacity comes from a Color paint's partial alpha, else from an AlphaComposite; 0 and
			// 255 both collapse to 0. Example: a Color with alpha 255 and an AlphaComposite of 0.5
			// gives round(127.5)=128, so opacity 128/255 ≈ 0.502.
			int alphai = 0;
			{
				Paint pnt = this.getPaint();
				if (pnt instanceof Color) {
					Color  cc = (Color) pnt;
					if (cc.getAlpha() == 0 || cc.getAlpha() == 255)
						alphai = 0;
					else
						alphai = cc.getAlpha();
				}
				if (alphai == 255)
					alphai = 0;
			}
			if (alphai == 0) {
				Composite comp   = this.getComposite();
				if (comp != null && comp instanceof AlphaComposite) {
					AlphaComposite alcomp = (AlphaComposite)  comp;
					alphai = Math.round(alcomp.getAlpha()*255F);
				}
			}
			if (alphai == 255)
				alphai = 0;
			float alpha = ((float) alphai)/255F;
			// makeNew here comes from the caller, an empty layer list or a pending layer change.
			if (makeNew) {
				LayerSpec spec = new LayerSpec(name);
				spec.paths.add(shapePath);
				spec.opacity = alpha;
				specs.add(spec);
				return spec;
			} else {
				Rectangle2D shapeBounds = shapePath.getBounds2D();
				// For text, layers are scanned from the newest down, and one holding a path equal
				// to the shape is returned at once, so repeated identical clips reuse their layer.
				if (name == 3) {
					for (int j=specs.size()-1; j>=0; j--) {
						LayerSpec spec = specs.get(j);
						if (spec.opacity == alpha) {
							makeNew = false;
							for (int k = 0; k< spec.paths.size(); k++) {
								if (spec.paths.get(k).intersects(shapeBounds)) {
									Area	area = new Area(spec.paths.get(k));
									if (area.equals(shapePath)) {
										return spec;
									}
									area.intersect(shapePath);
									if (!area.isEmpty() && !area.equals(shapePath)) {
										makeNew  = true;
										break;
									}
								}
							}
						}
					}
				}
				// Joins the first layer of equal opacity whose paths the shape does not overlap
				// beyond AreaGap in both directions. Example: an overlap of 1.5 x 10 units passes,
				// because its width is not above 2.
				for (int j=0; j<specs.size(); j++) {
					LayerSpec spec = specs.get(j);
					{
						if (spec.opacity == alpha) {
							makeNew = false;
							for (int k = 0; k< spec.paths.size(); k++) {
								if (spec.paths.get(k).intersects(shapeBounds)) {
									Area	area = new Area(spec.paths.get(k));
									area.intersect(shapePath);
									if (!area.isEmpty()) {
										Rectangle2D r2d = area.getBounds2D();
										if (r2d.getHeight() > AreaGap && r2d.getWidth() > AreaGap) {
											makeNew  = true;
											break;
										}
									}
								}
							}
							if (!makeNew) {
								// the shape must not overlap any of the later layers either
								boolean ok = false;
								for (int jj=j+1; jj<specs.size(); jj++) {
									for (int kk = 0; kk< specs.get(jj).paths.size(); kk++) {
										if (specs.get(jj).paths.get(kk).intersects(shapeBounds)) {
											Area area = new Area(specs.get(jj).paths.get(kk));
											area.intersect(shapePath);
											if (!area.isEmpty()) {
												Rectangle2D r2d = area.getBounds2D();
												if (r2d.getHeight() > AreaGap && r2d.getWidth() > AreaGap) {
													ok = true;
													break;
												}
											}
										}
									}
									if (ok)
										break;
								}
								if (ok) {
									makeNew = true;
								}
							}
							if (!makeNew) {
								spec.paths.add(shapePath);
								return spec;
							}
						}
					}
				}
				// No layer of equal opacity could take the shape, so a new one is appended at the
				// end of the list.
				LayerSpec spec = new LayerSpec(name);
				spec.opacity = alpha;
				specs.add(spec);
				spec.paths.add(shapePath);
				return spec;
			}
		}
	}

	public void beginPaint() {
	}

	public void endPaint() {
	}

	@Override
	public FontRenderContext getFontRenderContext() {
		// Antialiasing and fractional metrics are always on, and the context uses a copy of the
		// current transform.
		AffineTransform af = new AffineTransform(this.getTransform());
		return new FontRenderContext(af,  true, true);
	}

	/**
	 * create() builds its copy through this method, so a subclass that overrides it gets copies of
	 * its own type.
	 */
	public MiningGraphics2DImpl createPureCanvas() {
		return new MiningGraphics2DImpl();
	}


	@Override
	public Graphics create() {      // the copy shares the layers of this canvas
		Graphics2D graphics = this.createPureCanvas();
		graphics.setComposite(this.getComposite());
		graphics.setTransform(this.getTransform());
		graphics.setClip(this.getClip());
		graphics.setPaint(this.getPaint());
		graphics.setRenderingHints(this.getRenderingHints());
		((MiningGraphics2DImpl)graphics).layers = this.layers;
		return graphics;
	}
	
	/**
	 * Does nothing unless a character is open; then the outline goes into the character buffer. A
	 * non-BasicStroke stroke is turned into a filled shape first, while a BasicStroke's attributes
	 * are copied onto the primitive.
	 */
	public void rasterizedOutline(Shape s, Paint paint, boolean fill) {
		if (this.inChar) {
			Stroke ss = this.getStroke();
			if (ss != null && !(ss instanceof BasicStroke)) {
				s = ss.createStrokedShape(s);
				fill = true;
			}
			Primitive p = new StrokePrimitive(this, s, fill);
			incharptr.add(p);
			p.alpha = getAlpha();
	    	Paint pnt = paint;
			if (pnt instanceof Color) {
				Color   cc = (Color)pnt;
				p.color = cc;
				if (cc.getAlpha() != 0 && cc.getAlpha() != 255) {
					p.alpha = ((float) cc.getAlpha())/255F;
				}
			}
			if (ss != null  && ss instanceof BasicStroke) {
				BasicStroke currStroke = (BasicStroke)ss;
				float[] dashes = currStroke.getDashArray();
				// Stroke width is scaled by the larger transform scale entry: width 2 with scales
				// 1.5 and 3 gives 6, while lineWidth keeps the 2.
				float width = (float)(currStroke.getLineWidth()*Math.max(this.getTransform().getScaleX(),	this.getTransform().getScaleY()));
				p.dashArray = dashes;
				p.strokeWidth = width;
				p.lineWidth = currStroke.getLineWidth();
				p.strokeCap = currStroke.getEndCap();
				p.strokeJoin = currStroke.getLineJoin();
				p.strokeLimit = currStroke.getMiterLimit();
				p.strokePhase = currStroke.getDashPhase();
			}
		}
	}

	@Override
	public void drawGlyphVector(GlyphVector g, float x, float y) {
		// The glyph outline is recorded as a plain fill, going through fill with its styling and
		// layer choice.
		System.err.println("drawGlyphVector is primitive fill of strokes, bad: see eofill/fill option");
		Shape glyphOutline = g.getOutline(x,y); 
		this.fill(glyphOutline);
	}


	@Override
	public void drawString(String str, float x, float y) {
		TextPrimitive tp = new TextPrimitive(this, str, x, y);
		// The text layer is chosen, and created if needed, before applyStyles, so it can exist
		// even when the string is recorded as an image or not at all.
		LayerSpec spec = getLayer(3, false, true, getClip());
		if (this.applyStyles(tp)) {
			System.err.println("drawString <`"+str+"`, " + x +", " + y + "> => text as strokes is not implemented");
			return;
		}
		AffineTransform xform = tp.xform;
		tp.alpha = this.getAlpha();
		spec.shapes.add(tp);
	}

	@Override
	public void drawString(AttributedCharacterIterator iterator, float x, float y) {
		System.err.println("*** draw string iterated");
        if (iterator == null) {
            throw new NullPointerException("AttributedCharacterIterator is null");
	    }
        // The layout draws back through this canvas's own methods, so the text arrives as shapes
        // rather than as a TextPrimitive.
        TextLayout textlayout = new TextLayout(iterator, getFontRenderContext());
        	textlayout.draw(this, x, y);
	}

 @Override
 public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
 	// Returning true tells callers the image is complete even though nothing is recorded.
 	if (isMask) {
 		return true;
 	}
 	Shape shape = new Rectangle(x, y, width, height);
 	ImagePrimitive ip = new ImagePrimitive(this, shape, img);
 	ip.alpha = getAlpha();
 	if (this.inChar) {
 		incharptr.add(ip);
 		return true;
 	} else {
 		// The image's rectangle is used as the layer shape, so overlapping images split into
 		// layers like other shapes.
 		LayerSpec spec = getLayer(2, false, true, shape);
 		spec.shapes.add(ip);
 		return true;
 	}
 }


	@Override
	public void draw(Shape s) {
		Primitive p = new StrokePrimitive(this, s, false);
		// A non-BasicStroke stroke makes applyStroke fill the stroked outline instead, so the line
		// is recorded on the fill layer.
		if (this.applyStroke(p))
			return;
		// Strokes inside a character skip applyStyles, so they carry no paint color from this
		// path.
		if (this.inChar) {
			incharptr.add(p);
			return;
		}
		if (applyStyles(p)) {
			return;
		}
		LayerSpec spec = getLayer(0, false, true, s);
		spec.shapes.add(p);
	}

	@Override
	public void fill(Shape s) {
		Primitive p = new StrokePrimitive(this, s, true);
		// A gradient or custom composite turns the shape into an image, and inside a character the
		// original primitive is kept in the buffer as well.
		if (this.applyStyles(p)) {
			if (this.inChar) {
				incharptr.add(p);
			}
			return;
		}
		if (this.inChar) {
			incharptr.add(p);
			return;
		} else {
			{
				LayerSpec spec = getLayer(1, false, true, s);
				spec.shapes.add(p);
				return;
			}
		}
	}

	
	/**
	 * Returns the AlphaComposite alpha, or 1 for any other or absent composite.
	 */
	protected float getAlpha() {
		float alpha = 1F;
		Composite comp = this.getComposite();
		if (comp != null && comp instanceof AlphaComposite) {
			AlphaComposite alcomp = (AlphaComposite)comp;
			alpha = alcomp.getAlpha();
		}
		return alpha;
	}
	
	
	/**
	 * Copies paint color and alpha onto p and returns true when the shape was instead rasterized
	 * to an image, in which case the caller must not store p in a layer. A Color with partial
	 * alpha overrides the composite alpha.
	 */
	protected boolean applyStyles(Primitive p) {
		{
			Paint pnt = this.getPaint();
			if (pnt instanceof Color) {
				Color   cc = (Color)pnt;
				p.color = cc;
				if (cc.getAlpha() != 0 && cc.getAlpha() != 255) {
					p.alpha = ((float) cc.getAlpha())/255F;
				} else {
					p.alpha = getAlpha();
				}
			} else if (pnt != null && p.shape != null) {  // it is gradient, not just color
				p.alpha = getAlpha();
				this.drawGradientAsBackground(p.shape, pnt);
				return true;
			}
		}
		{
			// Any composite other than AlphaComposite is baked into an image, as the recorded
			// primitives carry only an alpha.
			Composite comp  = this.getComposite();
			if (comp != null && !(comp instanceof AlphaComposite) && p.shape != null) {
				this.drawCustomComposite(p.shape, comp);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true only when a non-BasicStroke stroke was replaced by a fill of its stroked
	 * outline; otherwise it copies the BasicStroke's attributes onto p and returns false.
	 */
	protected boolean applyStroke(Primitive p) {
		Stroke ss = this.getStroke();
		if (ss != null) {
			if (!(ss instanceof BasicStroke)) {
				Shape strokedShape = ss.createStrokedShape(p.shape);
				this.fill(strokedShape);
				return true;
			} else {
				BasicStroke currStroke = (BasicStroke)ss;
				float[] dashes = currStroke.getDashArray();
				float width = (float)(currStroke.getLineWidth()*Math.max(this.getTransform().getScaleX(),	this.getTransform().getScaleY()));
				p.dashArray = dashes;
				p.strokeWidth = width;
				p.lineWidth = currStroke.getLineWidth();
				p.strokeCap = currStroke.getEndCap();
				p.strokeJoin = currStroke.getLineJoin();
				p.strokeLimit = currStroke.getMiterLimit();
				p.strokePhase = currStroke.getDashPhase();
			}
		}
		return false;
	}
	

	/**
	 * Rasterizes the paint over the shape's device bounds and records the result as an image
	 * primitive with an identity transform.
	 */
	protected void drawGradientAsBackground(Shape s, Paint paint) {
		GraphicsConfiguration conf = this.getDeviceConfiguration();
		Shape ts = this.getTransform().createTransformedShape(s);
		Rectangle r = ts.getBounds();
		if (r.width*r.height <= 0)
			return;
		// The raster is first requested at the bounds' device position, then at the origin, and as
		// a last resort the shape is painted into an ARGB image with the paint, transform and
		// clip.
		PaintContext pctx = paint.createContext(conf.getColorModel(), r, s.getBounds2D(), this.getTransform(), this.getRenderingHints());
		try {
			ColorModel cmodel = pctx.getColorModel();
			Raster raster = pctx.getRaster(r.x, r.y, r.width, r.height);
			BufferedImage bfi = null;
			if (raster == null) {
				raster = pctx.getRaster(0, 0, r.width, r.height);
				if (raster == null) {
					// no raster from the paint context: paint the shape into an image instead
					bfi = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
					Graphics2D g2 = (Graphics2D)bfi.createGraphics();
					g2.translate(-r.x, -r.y);
					g2.transform(this.getTransform());
					g2.setClip(this.getClip());
					g2.clip(s);
					g2.setPaint(paint);
					g2.fill(s);
					g2.dispose();
				}
			}
			// The raster is copied into an image built with the paint context's color model, sized
			// to the bounds.
			if (bfi == null && raster != null) {
				WritableRaster wr = raster.createCompatibleWritableRaster(r.width, r.height);
				bfi = new BufferedImage(cmodel, wr, cmodel.isAlphaPremultiplied(), null);
				bfi.setData(raster);
			}
			pctx.dispose();
			if (bfi != null) {
				ImagePrimitive ip = new ImagePrimitive(this, ts, bfi);
				ip.xform = new AffineTransform();  // already in transformed shape
				ip.outline = ts;
				if (ip.clip != null) {
					ip.clip = this.getTransform().createTransformedShape(ip.clip);
				}
				if (this.inChar) {
					incharptr.add(ip);
					return;
				} else {
					// The untransformed shape is passed, because getLayer applies the transform
					// itself.
					LayerSpec spec = getLayer(2, false, true, s);
					spec.shapes.add(ip);
				}
			} else
			System.err.println("*** Paint = "+paint.getClass().getName()+":"+paint+": cannot build raster and even paint as image: "+s.getBounds2D()+" => "+r);
		} catch (Exception e) {
			System.err.println("Paint = "+paint.getClass().getName()+":"+paint+"; "+s.getBounds2D()+" => "+r);
			e.printStackTrace();
		}
	}

	/**
	 * Fills the shape with the current paint through a non-alpha composite into an image and
	 * records it like a gradient.
	 */
	protected void drawCustomComposite(Shape s, Composite comp) {
		Shape ts = this.getTransform().createTransformedShape(s);
		Rectangle r = ts.getBounds();
		if (r.width <= 0 || r.height <= 0)
			return;
		// The shape is filled in the current paint through the composite into a transparent ARGB
		// image sized to its device bounds, whose origin is the bounds' corner, then recorded as
		// an image.
		BufferedImage bfi = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = (Graphics2D)bfi.getGraphics();
		g2.translate(-r.x, -r.y);
		g2.transform(this.getTransform());
		g2.setPaint(this.getPaint());
		g2.setComposite(comp);
		g2.fill(s);
		g2.dispose();
	  
		ImagePrimitive ip = new ImagePrimitive(this, ts, bfi);
		ip.xform = new AffineTransform();  // already in transformed shape
		
		ip.outline = ts;
		if (ip.clip != null) {
			ip.clip = this.getTransform().createTransformedShape(ip.clip);
		}
		if (this.inChar) {
			incharptr.add(ip);
			return;
		} else {
			LayerSpec spec = getLayer(2, false, true, s);
			spec.shapes.add(ip);
		}
	}


	/**
	 * Primitives drawn between startChar and endChar; draw, fill, drawImage and the rasterizing
	 * paths add to it while inChar is set.
	 */
	private Vector<Primitive> incharptr;
	/**
	 * Per-character TextPrimitives of the current string, merged by endString.
	 */
	private Vector<TextPrimitive> incharbox;
	/**
	 * Clip at the latest startChar, used by endString to choose the text layer.
	 */
	private Shape incharclip;
	private boolean inChar = false;

	
	protected MultiPageCtx ctx = null;

	protected static class TableColumn {
		Vector<TextPrimitive> texts;
		Rectangle2D bounds;

	}
	
	/**
	 * Sorts texts by y, then x.
	 */
	protected void discoverTables(LayerSpec spec) {
		Vector<TableColumn> tables = new Vector<TableColumn>();
		Vector<TextPrimitive> texts = new Vector<TextPrimitive>();
		for (int k = 0; k< spec.shapes.size(); k++) {
			Primitive p = spec.shapes.get(k);
			if (p instanceof TextPrimitive) {
				TextPrimitive  textPrimitive = (TextPrimitive)p;
				texts.add(textPrimitive);
			}
		}
		if (texts.size() < 1)
			return;
		// Texts sort by baseline y and then x, so primitives on one line end up next to each other
		// from left to right.
		Collections.sort(texts, new Comparator<TextPrimitive>() {
			@Override
			public int compare(TextPrimitive o1, TextPrimitive o2) {
				int c = Float.compare(o1.y, o2.y);
				return c != 0 ? c : Float.compare(o1.x, o2.x);
			}});
		for (int j = 0; j<texts.size()-1; j++) {
			TextPrimitive current = texts.get(j);
			TextPrimitive next=texts.get(j+1);
		}
	}
	
	/**
	 * Runs the composers in a fixed order (lines, then bold, then tables, then paragraphs), each
	 * reading the results of the previous one on the same layer.
	 */
	protected void combineTexts(LayerSpec spec, Vector<LayerSpec> layers) {
		TextComposer ltc = new LineTextComposer();
		ltc.compose(spec, layers);
		TextComposer btc = new BoldTextComposer();
		btc.compose(spec, layers);
		discoverTables(spec);
		TextComposer ptc = new ParagraphTextComposer();
		ptc.compose(spec, layers);
		
	}
	
	/**
	 * Ampersand is replaced first, so the ampersands of the later entities are not escaped again;
	 * replaceAll takes these as regular expressions.
	 */
	private String xml_escape(String s) {
		s = s.replaceAll("&", "&amp;");
		s = s.replaceAll("<", "&lt;");
		s = s.replaceAll("\"", "&quot;");
		return s;
	}
	
	/**
	 * Truncates toward zero: 12.9 gives 12 and -0.5 gives 0.
	 */
	private int xml_round(float x) {
		return (int)x;
	}
	
	private int xml_round(double x) {
		return (int)x;
	}

	/**
	 * Closes the element opened by startp with the width and height of the union of the
	 * characters' bounds, then the escaped characters; the parameter s is replaced by the
	 * collected text.
	 */
	private void endp(String s, Rectangle2D bounds) {
		// With no character, startp opened no element, so there is nothing to close.
		if (xml_firstCharInSeq)
			return;
		s = xml_str==null?"":xml_str.toString();
		xml_str = null;
		xml_sb.append("\" w=\"");
		xml_sb.append(xml_round(bounds.getWidth()));
		xml_sb.append("\" h=\"");
		xml_sb.append(xml_round(bounds.getHeight()));
		xml_sb.append("\">");
		xml_sb.append(xml_escape(s));
		xml_sb.append("</t>\n");
	}

	
	/**
	 * Adds one character to the current t element: the first opens it with the top and left of the
	 * character's bounds, and each adds an x,width pair to p. Example: "Hi" at x 10 width 6 and x
	 * 16 width 3 gives p="10,6,16,3".
	 */
	private void startp(Rectangle2D r, boolean last, boolean space, char cc) {
		if (xml_firstCharInSeq) {
			xml_firstCharInSeq = false;
			xml_sb.append("<t t=\"");
			xml_sb.append(xml_round(r.getY()));
			xml_sb.append("\" l=\"");
			xml_sb.append(xml_round(r.getX()));
			xml_sb.append("\" p=\"");
			xml_str = new StringBuffer();
			xml_bounds = r;
		} else {
			if (xml_bounds == null)
				xml_bounds = r;
			else if (r != null)
				xml_bounds = xml_bounds.createUnion(r);
		}
		// Whitespace records 0,0 in place of its position, and the last character gets no trailing
		// comma.
		if (space) {
			xml_sb.append("0,0");
			if (!last)
				xml_sb.append(',');
		} else {
			if (r != null) { 
				xml_sb.append(xml_round(r.getX()));
				xml_sb.append(',');
				xml_sb.append(xml_round(r.getWidth()));
				if (!last)
					xml_sb.append(',');
			}
		}
		if (xml_str == null)
			xml_str = new StringBuffer();
		xml_str.append(cc);
	}
	
	
	/**
	 * Prepares every layer that has both paths and shapes, runs the text composers on it, then
	 * writes all layers and the character markup.
	 */
	public void storeTo(Writer w, MiningWriter writer) throws IOException {
		Vector<LayerSpec> v = this.layers;
		for (int j=0; j<v.size(); j++) {
			LayerSpec spec = v.get(j);
			// Layers without paths or shapes skip composition but are still in the vector passed
			// to the writer.
			if (spec.paths.size() == 0 || spec.shapes.size() == 0)
				continue;
			for (int k = 0; k<spec.shapes.size(); k++) {
				Primitive p = spec.shapes.get(k);
				// Text without its own shape uses the union of its glyph bounds, so
				// transformedShape is only computed when none is set yet.
				if (p instanceof TextPrimitive && p.shape == null) {
					p.transformedShape = ((TextPrimitive)p).shapedBounds;
				}
				if (p.transformedShape == null) {
					p.transformedShape = p.xform.createTransformedShape(p.shape);
				}
				
				if (p.transformedShape != null) {
					p.bounds = p.transformedShape.getBounds2D();
				}
			}

			combineTexts(spec, this.layers);
			{
				{
					TextComposer stc = new ShapeTextComposer();
					stc.compose(spec, layers);
				}

			}
		}
		// The whole layer list goes to the writer, then the markup; clearing xml_sb makes the next
		// string start a fresh buffer.
		writer.storeTo(w, v);
		
		writer.composeCharacterWidths(xml_sb == null?"":xml_sb.toString());
		xml_sb = null;
	}

	private StringBuffer xml_sb, xml_str;
	private Rectangle2D xml_bounds;
	private boolean xml_firstCharInSeq;
	
	/**
	 * Opens a string; the markup buffer lives across strings until storeTo, and the first
	 * character will open a new t element.
	 */
	public void startString(String s) {
		incharbox = new Vector<TextPrimitive>();
		if (xml_sb == null) xml_sb = new StringBuffer();
		xml_bounds = new Rectangle2D.Float();
		xml_firstCharInSeq = true;
	}

	/**
	 * From here until endChar, drawing calls fill the new buffer instead of layers.
	 */
	public void startChar(char c, AudibleTextInfo ai) {
		incharptr  = new Vector<Primitive>();
		inChar = true;
		incharclip = this.getClip();
	}
	
	/**
	 * Closes the character: its drawn primitives become the shaped parts of a TextPrimitive, whose
	 * bounds are the union of their device bounds.
	 */
	public void endChar(char c, AudibleTextInfo ai) {
		inChar = false;
		ai = ai.consume(getTransform());
		TextPrimitive tp = new TextPrimitive(this, ""+c, ai);
		tp.shaped = incharptr;
		tp.alpha = getAlpha();
		Rectangle2D sb = null;
		for (int j=0; j<tp.shaped.size(); j++) {
			Primitive p = tp.shaped.get(j);
			if (p.transformedShape == null) {
				p.transformedShape = p.xform.createTransformedShape(p.shape);
			}
			p.bounds = p.transformedShape.getBounds2D();
			// Parts of a space character are kept but add nothing to the bounds, so a space alone
			// has null shapedBounds.
			if (ai.cs != ' ') {
				// A copy, so the union leaves the primitive's own bounds alone.
				if (sb == null)
					sb = (Rectangle2D)p.bounds.clone();
				else
					Rectangle2D.union(sb, p.bounds, sb);
			}
		}
		tp.shapedBounds = sb;
		tp.bounds = sb;
		incharbox.add(tp);
		incharptr = null;
		tp.correctMaxBoundsLeft();

		// The character is last when its index is at or past the end of the text.
		startp(tp.firstCharBounds, ai.index + 1 >= ai.text.length(), Character.isWhitespace(c), c);
	}

	
	/**
	 * Merges all characters of the string into the first TextPrimitive. Advances are summed only
	 * when that first one is a quote, dash or space. An empty string writes no xml element and
	 * returns with nothing added to any layer.
	 */
	public void endString(String s) {
		// The markup element is closed before merging, whether or not characters were collected.
		endp(s, xml_bounds);
		
		if (incharbox.size() < 1) {
			incharbox = null;
			return;
		}
		TextPrimitive nt = incharbox.get(0);
		Rectangle2D sb = nt.shapedBounds;
		for (int j=1; j<incharbox.size(); j++) {
			TextPrimitive tp = incharbox.get(j);
			for (int i=0; i< tp.shaped.size(); i++) {
				nt.addShaped(tp.shaped.get(i));
			}
			// Bounds are unioned in place into the first non-null bounds object found.
			if (sb == null) {
				sb = tp.shapedBounds;
			} else {
				if (tp.shapedBounds != null)
					Rectangle2D.union(sb, tp.shapedBounds, sb);
			}
			if (nt.isQuote() || nt.isDash() || nt.isSpace()) {
				nt.advance += tp.advance;
			}
			nt.textPiece += tp.textPiece;
			Rectangle2D.union(nt.maxBounds, tp.maxBounds, nt.maxBounds);
		}
		nt.registerChars();
		nt.shapedBounds = sb;
		// The layer is chosen by the clip of the last character, and the merged primitive is added
		// once for the whole string.
		LayerSpec spec = getLayer(3, false, true, incharclip);
		spec.shapes.add(nt);
		incharbox = null;
		incharclip = null;
	}

	/**
	 * Block markers wrap the character markup; endBlock needs xml_sb, so it must follow startBlock
	 * or a string since the last storeTo.
	 */
	public void startBlock() {
		if (xml_sb == null) xml_sb = new StringBuffer();
		xml_sb.append("<!-- block { -->\n");
	}
	
	public void endBlock() {
		xml_sb.append("<!-- } block -->\n\n");
	}

	/**
	 * While isMask is set, drawImage skips the images that are painted.
	 */
	public void startImage(Object pdfImage, boolean isMask) {
		this.isMask = isMask;
	}

	public void endImage() {
		this.isMask = false;
	}

}

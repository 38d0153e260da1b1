/*
 * Renders primitive lists onto Java2D targets: raster images sized from a rectangle, or a Batik
 * SVG generator whose document root can later get a viewBox and lose its filter attributes. Every
 * drawing path goes through paintInTransformedContext, which saves the Graphics2D state, applies a
 * primitive's own transform (text excepted), calls paint and then restores the state, so changes
 * never leak from one primitive to the next. paint dispatches on the primitive kind, and shaped
 * text recurses back through paintInTransformedContext for each piece. The layer helpers only
 * choose which primitives to send: all of them, all but the debug layer, non-text only or text
 * only. A static counter shared by every call cycles the colours of the text debug boxes.
 */
package com.evlaro.svg.text;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Vector;

import org.apache.batik.dom.svg12.SVG12DOMImplementation;
import org.apache.batik.ext.awt.RenderingHintsKeyExt;
import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class LayerPainter {
	public static BufferedImage buildRasterImage(Rectangle2D r) {
		return buildRasterImage(r, 1.0f);
	}

	public static BufferedImage buildRasterImage(Rectangle2D r, float scale) {
		return buildRasterImage(r, scale, true);
	}

	public static BufferedImage buildRasterImage(Rectangle2D r, float scale, boolean alpha) {
		try {
			// Sizes round half up: width 99.6 at scale 1 gives 100, and width 50.3 at scale 2
			// gives 101. A zero or negative size makes the constructor throw, and the error is
			// logged and turned into null.
			BufferedImage bi = new BufferedImage((int) (r.getWidth() * scale + 0.5), (int) (r.getHeight() * scale + 0.5),
					alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
			return bi;
		} catch (Throwable t) {
			System.err.println("Image to proceed = " + r + ", " + scale + " => " + t);
		}
		return null;
	}

	public static Graphics2D buildGraphicsFromRaster(BufferedImage bi, Rectangle2D r) {
		return buildGraphicsFromRaster(bi, r, 1.0f);
	}

	public static Graphics2D buildGraphicsFromRaster(BufferedImage bi, Rectangle2D r, float scale) {
		Graphics2D g2 = (Graphics2D) bi.getGraphics();
		// These hints choose quality over speed, and pure stroke control keeps fractional
		// coordinates instead of snapping strokes to pixels.
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		// At scale 1 the page point (r.x, r.y) lands on pixel (0,0), so callers draw in page
		// coordinates and anything outside r falls off the image edge.
		g2.translate(-r.getX(), -r.getY());
		if (scale != 1.0f) {
			g2.scale(scale, scale);
		}
		return g2;
	}

	public static SVGGraphics2D buildGraphicsFromVector(Rectangle2D r) {
		// Get a DOMImplementation
		DOMImplementation domImpl = SVG12DOMImplementation.getDOMImplementation();

		// Create an instance of org.w3c.dom.Document

		Document doc = domImpl.createDocument("http://www.w3.org/2000/svg", "svg", null);

		// Create an instance of the SVG Generator
		SVGGraphics2D svgGenerator = new SVGGraphics2D(doc);
		// Precision 4 limits the digits written for numbers in the SVG output, and fonts are
		// embedded in the document instead of being referenced.
		svgGenerator.getGeneratorContext().setPrecision(4);
		svgGenerator.getGeneratorContext().setEmbeddedFontsOn(true);

		svgGenerator.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		svgGenerator.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		svgGenerator.setRenderingHint(RenderingHintsKeyExt.KEY_AVOID_TILE_PAINTING,
				RenderingHintsKeyExt.VALUE_AVOID_TILE_PAINTING_ON);
		return svgGenerator;
	}

	/**
	 * Sets a viewBox that starts at the origin and reaches r's far corner, so r=(10,20,100,50)
	 * gives "0 0 110 70", then walks every child of the root.
	 */
	public static void removeExtraFiltersFromVector(Element svgRoot, Rectangle2D r) {
		// cut canvas properly
		svgRoot.setAttribute("viewBox", "0 0 " + (int) (r.getWidth() + r.getX() + 0.5) + " "
				+ (int) (r.getHeight() + r.getY() + 0.5));
		for (int i = 0; i < svgRoot.getChildNodes().getLength(); i++) {
			removeFilterAttributes(svgRoot.getChildNodes().item(i));
		}
	}

	/**
	 * Recurses depth first, and only nodes without children lose their filter attribute; nodes
	 * that have no attribute map, such as DOM text nodes, are passed over.
	 */
	private static void removeFilterAttributes(Node node) {
		if (!node.hasChildNodes()) {
			NamedNodeMap attributes = node.getAttributes();
			if (attributes != null && attributes.getNamedItem("filter") != null) {
				attributes.removeNamedItem("filter");
			}
		} else {
			for (int i = 0; i < node.getChildNodes().getLength(); i++) {
				removeFilterAttributes(node.getChildNodes().item(i));
			}
		}
	}
	
	
	/**
	 * Builds one white-filled image per layer. Each image is sized to the union of its primitive
	 * bounds, using maxBounds for text, intersected with r; a layer whose area is empty gets null.
	 */
	public static Vector<BufferedImage> buildImagesFromLayers(Vector<LayerSpec> v, Rectangle2D r) {
		Graphics2D g2;
		Vector<BufferedImage> biv = new Vector<>();
		for (int j = 0; j < v.size(); j++) {
			Rectangle2D pageBounds = new Rectangle2D.Float();
			LayerSpec lspec = v.get(j);
			for (int i = 0; lspec.shapes != null && i < lspec.shapes.size(); i++) {
				Primitive p = lspec.shapes.get(i);
				Rectangle2D rr = p.bounds;
				if (p instanceof TextPrimitive) {
					rr = ((TextPrimitive) p).maxBounds;
				}
				Rectangle2D.union(pageBounds, rr, pageBounds);
			}
			// Each layer is intersected with r itself, not with an earlier layer's area.
			Rectangle2D lr = pageBounds.createIntersection(r);
			BufferedImage bi = buildRasterImage(lr);
			// A layer with an empty area gets no image; its place in the list stays.
			if (bi == null) {
				biv.add(bi);
				continue;
			}
			// lr is also the translation origin, so primitives drawn in page coordinates land
			// inside this layer's own image.
			g2 = buildGraphicsFromRaster(bi, lr);
			g2.setPaint(Color.white);
			g2.fill(lr);
			for (int i = 0; lspec.shapes != null && i < lspec.shapes.size(); i++) {
				Primitive p = lspec.shapes.get(i);
				// showMaxBounds is true here, so text primitives also get their debug boxes and
				// dashed baseline drawn over the text.
				paintInTransformedContext(g2, p, i, true, false);
			}			
			g2.dispose();
			
			biv.add(bi);
		}
		return biv;
	}	
	

	public static BufferedImage renderAsImage(CompoundPrimitive cp, Vector<LayerSpec> v) {
		// At least two compound items are needed; with zero or one, null is returned and nothing
		// is rendered.
		if (cp.vp == null || cp.vp.size() < 2) {
			return null;
		}
		// The image covers cp.maxBounds, and the watermark is drawn last so that it sits above
		// every item.
		Rectangle2D r = cp.maxBounds;

		// visual consumer
		BufferedImage bi = buildRasterImage(r);

		Graphics2D g2 = buildGraphicsFromRaster(bi, r);
		g2.setPaint(Color.white);
		g2.fill(r);
		// proceed all layers
		for (int j = 0; j < cp.vp.size(); j++) {
			paintInTransformedContext(g2, cp.vp.get(j), j, false, false);
		}

		addWatermark(g2, r);

		// finish
		g2.dispose();

		return bi;
	}

	/**
	 * The seven colours cycle on segColorIdx, which keeps counting across all calls; for example,
	 * the ninth debug box uses index 8 % 7 = 1, a darkened blue.
	 */
	private static Color[] rotated = { Color.black, Color.blue, Color.green, Color.darkGray, Color.cyan, Color.yellow,
			Color.magenta };
	private static long segColorIdx = 0;

	public static void paintInTransformedContext(Graphics2D g2, Primitive p, int j, boolean showMaxBounds,
			boolean showShapeBounds) {
		// Clip, paint, composite, stroke and transform are saved so that paint's changes are
		// undone at the end, even when an exception is caught and logged.
		Shape oldClip = g2.getClip();
		Paint oldPaint = g2.getPaint();
		Composite oldComp = g2.getComposite();
		Stroke oldStroke = g2.getStroke();

		AffineTransform oldAT = new AffineTransform(g2.getTransform());
		// Text is drawn under the transform as it stands, while every other primitive has its
		// xform concatenated onto the current one.
		if (!(p instanceof TextPrimitive)) {
			g2.transform(p.xform);
		}

		try {
			if (!showMaxBounds || !(p instanceof TextPrimitive)) {
				if (showShapeBounds) {
					paint(g2, p, showMaxBounds, showShapeBounds);
				} else {
					// Without showShapeBounds, a shape whose bounds are a single point is skipped;
					// a perfectly horizontal line is painted. A null shape is still painted.
					Rectangle2D ra = p.shape == null ? null : p.shape.getBounds2D();
					if (	ra == null
						|| ra.getWidth() > 0.0 || ra.getHeight() > 0.0) {
						paint(g2, p, showMaxBounds, showShapeBounds);
					}
				}
			} else {
				// Debug branch for text: after the text is painted, stroke, composite and
				// transform go back to the caller's values so the overlay is drawn in the caller's
				// coordinates.
				paint(g2, p, showMaxBounds, showShapeBounds);
				// start a tricky stuff
				g2.setStroke(oldStroke);
				g2.setComposite(oldComp);
				g2.setTransform(oldAT);
				TextPrimitive tp = (TextPrimitive) p;
				g2.setColor(rotated[(int) (segColorIdx++ % rotated.length)].darker());
				g2.draw(tp.maxBounds);
				float[] dash = { 1.0f, 2.0f };
				g2.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 2.0f, dash, 0.0f));
				// The dashed line marks baseline y across the full maxBounds width, and the bold
				// word boxes that follow share the dashed stroke.
				g2.drawLine((int) (tp.maxBounds.getX()), (int) tp.y, (int) (tp.maxBounds.getX() + tp.maxBounds.getWidth()), (int) (tp.y));
				for (int jjk = 0; tp.boldWords != null && jjk < tp.boldWords.size(); jjk++) {
					g2.draw(tp.boldWords.get(jjk).maxBounds);
				}
				g2.setStroke(oldStroke);
			}
		} catch (Exception e) {
			System.err.println(e + ":paint compound primitive item[" + j + "]: type=" + p.getClass().getName()
					+ ", item=" + p);
			e.printStackTrace();
		}

		g2.setClip(oldClip);
		g2.setStroke(oldStroke);
		g2.setPaint(oldPaint);
		g2.setComposite(oldComp);
		g2.setTransform(oldAT);
	}
	
	/**
	 * Only a non-null clip or colour replaces the current one; the clip is set outright, while an
	 * image outline is intersected with it.
	 */
	public static void paint(Graphics2D g2, Primitive p, boolean showMaxBounds, boolean showShapeBounds) {
		Shape tclip = (p.clip == null) ? null : p.clip;
		if (tclip != null) {
			g2.setClip(tclip);
		}
		if (p.color != null) {
			g2.setPaint(p.color);
		}
		// An alpha of exactly 1.0 or 0.0 leaves the current composite in place.
		if ((p.alpha != 1.0f) && (p.alpha != 0.0f)) {
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, p.alpha));
		}
		// A dash array builds a stroke from all the stroke fields; otherwise a width other than 1
		// gets a plain stroke, and width 1 keeps the current stroke.
		if (p.dashArray != null) {
			g2.setStroke(new BasicStroke(p.lineWidth, p.strokeCap, p.strokeJoin, p.strokeLimit, p.dashArray, p.strokePhase));
		} else if (p.lineWidth != 1.0f) {
			g2.setStroke(new BasicStroke(p.lineWidth));
		}

		if (p instanceof StrokePrimitive) {
			StrokePrimitive pp = (StrokePrimitive) p;
			if (pp.fill) {
				g2.fill(p.shape);
			} else {
				g2.draw(p.shape);
			}
		} else if (p instanceof ImagePrimitive) {
			ImagePrimitive pp = (ImagePrimitive) p;
			Rectangle2D orgR = p.shape.getBounds2D();
			if (pp.outline != null) {
				g2.clip(pp.outline);
			}
			// The image is drawn unscaled, with its top-left corner at the top-left corner of the
			// shape's bounds.
			g2.drawImage(pp.image, AffineTransform.getTranslateInstance(orgR.getX(), orgR.getY()), null);
		} else if (p instanceof TextPrimitive) {
			TextPrimitive pp = (TextPrimitive) p;
			if (pp.shaped == null) // simple mode
			{
				System.err.println("Text to paint = [" + pp.textPiece + "], font=" + HtmlFont.getDesc(pp.font) + ", shaped="
						+ (pp.shaped == null ? 0 : pp.shaped.size()) + " x=" + pp.x + ", y=" + pp.y + ", size="
						+ pp.maxBounds.getWidth() + "x" + pp.maxBounds.getHeight());
				// A missing font is replaced on the primitive itself, so later calls see the Arial
				// 10 default.
				if (pp.font == null)
					pp.font = new Font("Arial", Font.PLAIN, 10);
				// org_y is the top of the text box: each line adds its ascent to reach the
				// baseline before it is drawn, then its descent and leading to reach the next
				// line's top.
				float x = pp.org_x;
				float y = pp.org_y;
				FontRenderContext frc = g2.getFontRenderContext();
				AttributedString styledTextAS = new AttributedString(pp.textPiece);
				styledTextAS.addAttribute(TextAttribute.FONT, pp.font);
				AttributedCharacterIterator styledText = styledTextAS.getIterator();
				Rectangle2D rr = pp.maxBounds;

				LineBreakMeasurer measurer = new LineBreakMeasurer(styledText, frc);
				// Lines wrap at the maxBounds width, and right-to-left lines are right-aligned;
				// for example, width 100 and advance 60 give dx 40.
				float wrappingWidth = (float) rr.getWidth();
				while (measurer.getPosition() < styledText.getEndIndex()) {
					TextLayout layout = measurer.nextLayout(wrappingWidth);
					y += layout.getAscent();
					float dx = layout.isLeftToRight() ? 0 : (wrappingWidth - layout.getAdvance());
					layout.draw(g2, x + dx, y);
					y += layout.getDescent() + layout.getLeading();
				}
			} else // advanced mode
			{
				// Each shaped piece gets its own transform and state save, and showMaxBounds is
				// passed for both flags, so debug mode also turns on shape bounds for the pieces.
				for (int j = 0; j < pp.shaped.size(); j++) {
					paintInTransformedContext(g2, pp.shaped.get(j), j, showMaxBounds, showMaxBounds);
				}
			}
		}
	}

	public static void paintLayer(Graphics2D g2, LayerSpec lspec) {
		for (int i = 0; lspec.shapes != null && i < lspec.shapes.size(); i++) {
			Primitive p = lspec.shapes.get(i);
			paintInTransformedContext(g2, p, i, false, false);
		}
	}
	

	public static void paintLayers(Graphics2D g2, Vector<LayerSpec> v) {
		for (int j = 0; j < v.size(); j++) {
			LayerSpec lspec = v.get(j);
			// Layers keyed DEBUG_LAYER are skipped; the test compares the int key.
			if (lspec.key != LayerSpec.DEBUG_LAYER)
				paintLayer(g2, lspec);
		}
	}

	/**
	 * Calling this and then paintTexts puts all text above the shapes of every layer, while
	 * paintLayers keeps each layer's own order.
	 */
	public static void paintBackground(Graphics2D g2, Vector<LayerSpec> v) {
		for (int j = 0; j < v.size(); j++) {
			LayerSpec lspec = v.get(j);
			for (int i = 0; lspec.shapes != null && i < lspec.shapes.size(); i++) {
				Primitive p = lspec.shapes.get(i);
				if (p instanceof TextPrimitive)
					continue;
				paintInTransformedContext(g2, p, i, false, false);
			}
		}
	}

	public static void paintTexts(Graphics2D g2, Vector<LayerSpec> v) {
		for (int j = 0; j < v.size(); j++) {
			LayerSpec lspec = v.get(j);
			for (int i = 0; lspec.shapes != null && i < lspec.shapes.size(); i++) {
				Primitive p = lspec.shapes.get(i);
				if(!(p instanceof TextPrimitive))
					continue;
				paintInTransformedContext(g2, p, i, false, false);
			}
		}
	}
	

	public static void addWatermark(Graphics2D g2, Rectangle2D pageBounds) {
		Font font = new Font("Helvetica", Font.ITALIC, 22);
		AffineTransform oldAT = new AffineTransform(g2.getTransform());
		Paint oldPa = g2.getPaint();
		FontRenderContext frc = g2.getFontRenderContext();
		GlyphVector gv = font.createGlyphVector(frc, "CloudBook");
		Shape go = gv.getOutline(0, 0);
		Rectangle2D b = go.getBounds2D();
		// The outline is halved up to five times while it is wider than half the page; for
		// example, 140 wide on a 100 wide page becomes 70, then 35. If it is still not narrower
		// than half the page, nothing is drawn.
		int attempts = 5;
		while (b.getWidth() > pageBounds.getWidth() / 2 && attempts > 0) {
			attempts--;
			go = AffineTransform.getScaleInstance(0.5, 0.5).createTransformedShape(go);
			b = go.getBounds2D();
		}
		if (b.getWidth() < pageBounds.getWidth() / 2) {
			// Puts the outline's bottom 10 units above the page bottom and 10 units in from the
			// left edge; subtracting b.getY() cancels the glyph's offset from the baseline origin.
			g2.translate(pageBounds.getX() + 10, pageBounds.getY() + pageBounds.getHeight() - 10 - b.getHeight() - b.getY());
			// dark filled text as a shadow
			g2.setColor(new Color(0, 0, 0, 64));
			g2.fill(go);
			g2.translate(1, 1);
			// light filled text shifted by one pixel on top
			g2.setColor(new Color(255, 255, 255, 128));
			g2.fill(go);
		}
		// setColor above replaced the paint, so both the paint and the transform are restored for
		// the caller.
		g2.setTransform(oldAT);
		g2.setPaint(oldPa);
	}
}

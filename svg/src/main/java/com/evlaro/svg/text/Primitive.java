/*
 * Records one drawn element together with the drawing state it was captured under: transform,
 * clip, color, alpha, stroke settings and the multi-page context. One constructor takes that state
 * from a live Graphics2D and the other takes it as separate values. Bounds and the transformed
 * shape start null and are filled in later. String kind tags mark what role the element plays.
 */
package com.evlaro.svg.text;

import com.evlaro.svg.MiningGraphics2DImpl;
import com.evlaro.svg.MultiPageCtx;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * This is the base class for the primitives found in the vector files
 * while parsing for document parts.
 */

public class Primitive {

	public AffineTransform xform;
	public Shape shape, clip;
	public Shape transformedShape;
	public Rectangle2D bounds;
	public Color color;
	public MultiPageCtx ctx;

	/** applied transparency */
	public float alpha;

	/** if the shape represent stroke, then the stroke width
	 *  given here may be defined in non-default coordinate system of
	 *  outer graphics context.
	 */
	public float[] dashArray;
	public float strokeWidth, lineWidth, strokeLimit, strokePhase;
	public int strokeCap, strokeJoin;

	public static final String IN_CITATE = "citate";
	public static final String IN_BIGIMAGE = "bigimage";
	public static final String IN_GALLERY  = "gallery";
	public static final String IN_SHAPE = "shape";

	public static final String IN_CITATE_AUTHOR = "citate-author";

	public Vector<String> kind;

	public Primitive(Graphics2D gr, Shape s) {
		super();
		// The stored transform is a separate copy, so later changes to the graphics context leave
		// this record unchanged.
		xform = new AffineTransform(gr.getTransform());
		clip = gr.getClip();
		alpha = 1.0f;
		shape = s;
		color = Color.black;
		transformedShape = null;
		bounds = null;

		// Only MiningGraphics2DImpl supplies the page context, so this constructor throws for any
		// other Graphics2D.
		if (gr instanceof MiningGraphics2DImpl) {
			ctx = ((MiningGraphics2DImpl) gr).getMultiPageContext();
		}
		else {
			throw new IllegalStateException("MultiPageCtx is unknown: check if your Graphics2D is derived from MiningGraphics2DImpl");
		}
	}

	public Primitive(MultiPageCtx ctx, AffineTransform x, Shape c, Shape s)
	{
		super();
		// The given transform and clip are stored as passed.
		xform = x;
		clip = c;
		alpha = 1.0f;
		shape = s;
		color = Color.black;
		transformedShape = null;
		bounds = null;
		this.ctx = ctx;
	}

	public void collapse() {
	}

	/**
	 * The tag list is created on first use, and a tag already present is ignored, so each tag is
	 * held at most once.
	 */
	public void addKind(String k) {
		if (kind == null)
			kind = new Vector<String>();

		if (kind.indexOf(k) >= 0)
			return;
		kind.add(k);
	}

	public boolean hasKind(String k) {
		if (kind == null) return false;
		return kind.indexOf(k) >= 0;
	}

	public void removeKind(String k) {
		if (kind == null) return;
		kind.remove(k);
	}

	/**
	 * Needs bounds to be set, since both constructors leave it null.
	 */
	public String toString() {
		return "Primitive<"+ bounds.getX() + "," + bounds.getY() + "," +
			bounds.getWidth() + "," + bounds.getHeight() + ">";
	}

	/**
	 * True when at least one tag lacks the "ix-" prefix; for example, ["ix-3", "citate"] gives
	 * true, while an empty list or ["ix-3"] gives false.
	 */
	public boolean hasClassId() {
		boolean ok = true;
		if (this.kind == null || this.kind.size() < 1)
			return false;
		for (int j=0; j<kind.size(); j++) {
			if (kind.get(j).startsWith("ix-"))
				continue;
			ok = false;
			break;
		}
		return !ok;
	}
}

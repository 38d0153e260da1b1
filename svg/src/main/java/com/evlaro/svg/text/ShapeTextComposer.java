package com.evlaro.svg.text;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * Moves text of one layer that overlaps shapes in other layers under those shapes and merges
 * stacked lines inside each shape.
 */
public class ShapeTextComposer implements TextComposer {

	public void compose(LayerSpec lspec, Vector<LayerSpec> layers) {

		for (int j=0; j<layers.size(); j++) {
			LayerSpec spec = layers.get(j);
			if (spec == lspec)
				continue;

			for (int k=0; k<spec.shapes.size(); k++) {
				if ((spec.shapes.get(k)) instanceof TextPrimitive)
					continue;

				Primitive pp = spec.shapes.get(k);

				// The transformed shape is computed once and cached on the primitive.
				if (pp.transformedShape == null)
					pp.transformedShape = pp.xform.createTransformedShape(pp.shape);
				Rectangle2D ppBounds = pp.transformedShape.getBounds2D();
				java.awt.geom.Area ppArea = new java.awt.geom.Area(pp.transformedShape);

				Vector<TextPrimitive> texts = new Vector<TextPrimitive>();
				int i;

				for (i=0; i<lspec.shapes.size(); i++) {
					if (!((lspec.shapes.get(i)) instanceof TextPrimitive))
						continue;

					TextPrimitive tp = (TextPrimitive) lspec.shapes.get(i);
					Rectangle2D tpBounds = tp.maxBounds;

					// The cheap box test runs before the costlier Area intersection.
					if (!ppBounds.intersects(tpBounds))
						continue;

					Area b = new Area(tp.maxBounds);
					b.intersect(ppArea);
					if (!b.isEmpty()) {
						// text piece is inside the shape
						texts.add(tp);
						// Removing and stepping i back keeps the loop on the element that slid
						// into slot i.
						lspec.shapes.remove(i);
						i--;
						tp.onTop = pp;
					}
				}

				if (texts.size() < 1)
					continue;

				Vector<TextPrimitive> text2 = new Vector<TextPrimitive>();
				for (i=0; i<texts.size(); i++) {
					TextPrimitive nt = texts.get(i);
					boolean joined = false;
					for (int l=0; l<text2.size(); l++) {
						TextPrimitive ot = text2.get(l);
						// Each text merges into the first kept text that accepts it; merged texts
						// are dropped.
						joined = tryJoinTwoLinesInsideShape(nt, ot);
						if (joined)
							break;
					}
					if (!joined)
						text2.add(nt);
				}

				for (i=0; i<text2.size(); i++) {
					TextPrimitive nt = text2.get(i);
					nt.addKind(Primitive.IN_SHAPE);
					// Survivors are appended to the layer again, so shapes visited later can claim
					// them and reset onTop.
					lspec.shapes.add(nt);
				}
			}	// next k (layer shape)
		}	// next j (layer)
	}

	/**
	 * Try to join two text pieces inside a shape placed one under another.
	 * The text of NT is always merged into OT, so the NT piece
	 * will be eliminated from results of analyzis.
	 */
	public boolean tryJoinTwoLinesInsideShape(TextPrimitive nt, TextPrimitive ot) {

		Rectangle2D nr = nt.maxBounds;
		Rectangle2D or = ot.maxBounds;
		Rectangle2D ix = nr.createIntersection(or);
		boolean compat = (ix.getWidth() * ix.getHeight() > 0.0);
		boolean sameStyle = nt.hasEqualStyle(ot);

		if (compat) {
			// Overlap height may not exceed one line height plus leading of the larger line.
			compat = compat &&
				(ix.getHeight() <= Math.max(
					nt.height + nt.leading,
					ot.height + ot.leading
				));
		}

		// Pieces on the same y are never merged, nor pieces of different style.
		if (compat && nt.y != ot.y && sameStyle) {
			// Y grows downward, so the upper piece's text comes first.
			if (or.getY() > nr.getY()) {
				// The OT text piece goes after NT text piece
				ot.textPiece = nt.textPiece + " " + ot.textPiece;
				ot.maxBounds = nr.createUnion(or);
				ot.registerChars();
				ot.mergeRight(nt);
				return true;
			}
			else
			if (or.getY() < nr.getY()) {
				// The NT text piece goes after OT text piece
				ot.textPiece = ot.textPiece + " " + nt.textPiece;
				ot.maxBounds = nr.createUnion(or);
				ot.registerChars();
				ot.mergeLeft(nt);
				return true;
			}
		}

		return false;
	}

}

/*
 * Removes a layer's text primitives, sorts them by baseline y and merges each one into the first
 * already-kept line that fits it vertically, joining the texts with a space. Text that merges
 * nowhere becomes a kept line of its own. The kept lines are then appended after the layer's
 * remaining non-text shapes.
 */
package com.evlaro.svg.text;

import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class ParagraphTextComposer implements TextComposer {

	@Override
	public void compose(LayerSpec spec, Vector<LayerSpec> otherLayers) {
		Vector<TextPrimitive> texts = new Vector<>();
		int k;
		for (k = 0; k < spec.shapes.size(); k++) {
			Primitive p = spec.shapes.get(k);
			if (p instanceof TextPrimitive) {
				TextPrimitive nt = (TextPrimitive) p;
				spec.shapes.remove(k);
				texts.add(nt);
				k--;
			}
		}

		if (texts.size() < 1) {
			return;
		}
		
		Collections.sort(texts, new Comparator<TextPrimitive>()
		{
			@Override
			public int compare(TextPrimitive o1, TextPrimitive o2) {
				// Sorts by y in steps of 0.001: values in the same step compare as equal, so 10.0005
				// and 10.0 tie.
				return Integer.compare((int) (o1.y * 1000), (int) (o2.y * 1000));
			}			
		});
		
		Vector<TextPrimitive> text2 = new Vector<>();
		
		// Greedy single pass: a piece is tested against the kept lines in order and joins the
		// first one that accepts it, and the result depends on the sort above.
		for(k = 0; k < texts.size(); k++) {
			TextPrimitive nt = texts.get(k);			
			boolean joined = false;
			for(int j = 0; j < text2.size(); j++) {
				TextPrimitive ot = text2.get(j);
				joined = tryJoinTwoLines(nt, ot, -1, j);
				if(joined) {
					break;
				}
			}			
			if(!joined)
				text2.add(nt);			
		}

		for (k = 0; k < text2.size(); k++) {
			spec.shapes.add(text2.get(k));
		}
	}

	private boolean tryJoinTwoLines(TextPrimitive nt, TextPrimitive ot, int nj, int oj) {
		Rectangle2D nr = nt.maxBounds;
		Rectangle2D or = ot.maxBounds;
		Rectangle2D ix = nr.createIntersection(or);
		boolean compat = (ix.getWidth() * ix.getHeight() > 0.0);
		boolean sameStyle = nt.hasEqualStyle(ot) || TextPrimitive.compatibleSizes(nt,ot);
		// Overlapping boxes must also line up: their start-plus-advance values must be within the
		// larger first-char advance, or their right edges within the larger last-char advance. For
		// example, 10+50=60 against 12+46=58 differs by 2, which is within an advance of 6.
		if(compat)
			compat = compat && (
					(Math.abs(nr.getX() + nt.advance - or.getX() - ot.advance) <= Math.max(nt.getFirstCharAdvance(), ot.getFirstCharAdvance()))
					|| (Math.abs(nr.getX() + nr.getWidth() - or.getX() - or.getWidth()) <= Math.max(nt.getLastCharAdvance(), ot.getLastCharAdvance()))
					);
		if(compat)
			compat = compat && (ix.getHeight() <= Math.max(nt.height + nt.leading, ot.height + ot.leading));
			
		// The box with the smaller top y supplies the leading text; equal box tops merge nothing,
		// even when the baselines differ.
		if(compat  && sameStyle && nt.y != ot.y) {
			if(or.getY() > nr.getY()) {
				ot.textPiece = nt.textPiece + " " + ot.textPiece;
				ot.maxBounds = nr.createUnion(or);
				ot.registerChars();
				ot.mergeRight(nt);
				return true;
			} else  if(or.getY() < nr.getY()) {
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

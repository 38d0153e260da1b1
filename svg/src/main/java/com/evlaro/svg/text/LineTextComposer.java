package com.evlaro.svg.text;

import java.awt.geom.Rectangle2D;
import java.util.Vector;

public class LineTextComposer implements TextComposer {

	@Override
	public void compose(LayerSpec spec, Vector<LayerSpec> otherLayers) {
		Vector<TextPrimitive> texts = new Vector<>();		
		// extract all text primitives into vector
		// avoiding all chars be split into separate primitives 
		// - it is a formatting problem...
		int k;
		// Text primitives are removed while walking, so k steps back to avoid skipping the next
		// item. Each one is joined into the collected texts straight away.
		for (k = 0; k < spec.shapes.size(); k++) {
			Primitive p = spec.shapes.get(k);
			if (p instanceof TextPrimitive) {
				TextPrimitive nt = (TextPrimitive) p;
				spec.shapes.remove(k);
				k--;
				texts.add(nt);
				
				tryJoinAtOneLineRecursively(texts, texts.size() - 1);			
			}
		}
		// no primitives there
		if (texts.size() < 1) {
			return;
		}

		// drop alone spaces and put other shapes together
		for (k = 0; k < texts.size(); k++) {
			TextPrimitive nt = texts.get(k);
			// A lone space that merged with nothing is dropped.
			if (nt.textPiece.equals(" ")) {
				System.err.println("\tcombineCharactersInLines: alone space did not merged somewhere, removing it\n\t"
						+ "<" + nt.textPiece + "> " + nt.advance + " " + nt.height + " " + nt.x + "," + nt.y + "\n\t" + nt.maxBounds
						+ ":" + texts.size() + " shapes to go");
				texts.remove(k); // do not merge spaces separately
				k--;
			}
		}
		// put all shapes back to layer
		for (k = 0; k < texts.size(); k++) {
			spec.shapes.add(texts.get(k));
		}
		
	}
	
	/**
	 * After a join the absorbing primitive becomes the new candidate and the scan restarts from 0
	 * (j = -1), so chains of pieces collapse into one. j is lowered when the removed entry sat
	 * before it.
	 */
	private void tryJoinAtOneLineRecursively(Vector<TextPrimitive> texts, int lastJ) {
		int k = texts.size();
		TextPrimitive nt = texts.get(lastJ);
		boolean joined = false;
		for (int j = 0; j < k; j++) {
			TextPrimitive ot = texts.get(j);
			if (ot == nt) {
				continue;
			}

			boolean canDebug = true;

			joined = tryJoinAtOneLine(nt, ot);

			if (joined) {
				texts.remove(lastJ);
				if (lastJ < j)
					j--;
				nt = ot;
				lastJ = j;
				j = -1;
				k--;
				joined = false;
				canDebug = false;
			}
		}
	}

	/**
	 * Joins nt into ot when the styles match, the bounds overlap with positive area, and the
	 * baselines differ by no more than the text gap. A lone space needs only horizontal overlap.
	 * Identical bounds never join.
	 */
	private boolean tryJoinAtOneLine(TextPrimitive nt, TextPrimitive ot) {
		//operates at word joining

		float realGap = TextPrimitive.computeTextGap(nt, ot);

		// start by left and right side
		if (nt.hasEqualStyle(ot)) {
			Rectangle2D nr = nt.maxBounds;
			Rectangle2D or = ot.maxBounds;
			Rectangle2D ix = nr.createIntersection(or);
			if (nr.equals(or)) {
				return false;
			}// cannot do
			boolean ok = false;

			if (ix.getWidth() * ix.getHeight() > 0.0 && Math.abs(ot.y - nt.y) <= realGap) {
				ok = true;
			}
			if (nt.textPiece.equals(" ") // placeholder case
				&& ix.getWidth() > 0.0 
				&& Math.abs(ot.y - nt.y) <= realGap) {
				ok = true;
			}

			if (ok) {
				// extend piece shape with joined part
				if (ot.isQuote() || ot.isDash() || ot.isSpace()) {
					// Advance accumulates only when ot is a quote, dash or space.
					ot.advance += nt.advance;
				}
				// Text is concatenated in x order.
				if (ot.x < nt.x) {
					ot.textPiece = ot.textPiece + nt.textPiece;
				} else {
					ot.textPiece = nt.textPiece + ot.textPiece;
				}
				ot.maxBounds = nr.createUnion(or);
				ot.registerChars();
				if (ot.x < nt.x) {
					ot.mergeLeft(nt);
				} else {
					ot.mergeRight(nt);
				}
				return true;
			}
		}
		return false;
	}	

}

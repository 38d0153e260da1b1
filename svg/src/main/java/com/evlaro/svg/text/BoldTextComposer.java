/*
 * Merges text pieces of one layer whose boxes overlap and whose baselines and sizes match, then
 * puts the merged pieces back into the layer. compose pulls each text out of the layer in turn.
 * Each new piece is tried against those already collected, so long runs grow one join at a time.
 */
package com.evlaro.svg.text;

import java.awt.geom.Rectangle2D;
import java.util.Vector;

public class BoldTextComposer implements TextComposer
{
public BoldTextComposer()
{
}

@Override
public void compose(LayerSpec spec, Vector<LayerSpec> otherLayers)
{
Vector<TextPrimitive> texts = new Vector<TextPrimitive>();
for(int k = 0; k < spec.shapes.size(); k++)
	{
	Primitive p = spec.shapes.get(k);
	if(p instanceof TextPrimitive)
		{
		TextPrimitive nt = (TextPrimitive)p;
		// The removal shifts later shapes down one place, so k is stepped back to reach the next
		// shape.
		spec.shapes.remove(k);
		k--;
		texts.add(nt);
		tryJoinAtOnePortion(texts, texts.size() - 1);
		}
	}
if(texts.size() < 1) return;
for(int k = 0; k < texts.size(); k++)
	{
	// Merged texts go back after every non-text shape, which changes the layer's drawing order.
	spec.shapes.add(texts.get(k));
	}
}

/**
 * After a join the new piece is dropped and the merged piece becomes the one tested. Setting j to
 * -1 restarts the scan at 0, so chains like A+B then AB+C merge in one call.
 */
private void tryJoinAtOnePortion(Vector<TextPrimitive> texts, int lastJ)
{
int k = texts.size();
TextPrimitive nt = texts.get(lastJ);
boolean joined = false;
for(int j = 0; j < k; j++)
	{
	TextPrimitive ot = texts.get(j);
	if(ot == nt) continue;
	boolean ignored = true;
	joined = tryJoinTwoPieces(nt, ot);
	if(joined)
		{
		texts.remove(lastJ);
		// Removing the entry at lastJ shifts later entries down, so the merged piece's index must
		// follow.
		if(lastJ < j) j--;
		nt = ot;
		lastJ = j;
		j =- 1;
		k--;
		joined = false;
		ignored = false;
		}
	}
}

/**
 * Joins only if the boxes overlap with positive area, the y gap is within the text gap, and the
 * sizes are compatible. The result always lands in ot.
 */
private boolean tryJoinTwoPieces(TextPrimitive nt, TextPrimitive ot)
{
Rectangle2D nr = nt.maxBounds;
Rectangle2D or = ot.maxBounds;
Rectangle2D ix = nr.createIntersection(or);
boolean compat = (ix.getWidth() * ix.getHeight()) > 0;
boolean eqstyle = nt.hasEqualStyle(ot);
if(compat
   && Math.abs(nt.y - ot.y) <= TextPrimitive.computeTextGap(nt,ot)
   && TextPrimitive.compatibleSizes(nt, ot)
)
	{
	// actually do the join
	if(ot.x < nt.x)
		{
		ot.textPiece += nt.textPiece;
		ot.maxBounds = nr.createUnion(or);
		ot.mergeLeft(nt);
		}
	else
		{
		ot.textPiece = nt.textPiece + ot.textPiece;
		ot.maxBounds = nr.createUnion(or);
		ot.mergeRight(nt);
		}
	ot.addBoldWord(nt);
	ot.registerChars();
	return true;
	}
return false;
}
}

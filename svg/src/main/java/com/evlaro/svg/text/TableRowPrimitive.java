/*
 * Holds a table row's cell texts in order, built from a context alone with an identity transform
 * and empty clip and shape rectangles.
 */
package com.evlaro.svg.text;

import com.evlaro.svg.MultiPageCtx;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * This primitive represent a row in the table
 */

public class TableRowPrimitive extends Primitive {

	public Vector<TextPrimitive> columns;

	public TableRowPrimitive(MultiPageCtx ctx) {
		super(ctx, new AffineTransform(), new Rectangle2D.Float(), new Rectangle2D.Float());
		columns = new Vector<TextPrimitive>();
	}

}

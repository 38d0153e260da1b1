/*
 * Groups table rows under one primitive built from a context alone, with an identity transform and
 * empty rectangles as clip and shape; rows start empty.
 */
package com.evlaro.svg.text;

import com.evlaro.svg.MultiPageCtx;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * This primitive represent a table in the whole
 */
public class TablePrimitive extends Primitive {

	public Vector<TableRowPrimitive> rows;

	public TablePrimitive(MultiPageCtx ctx) {
		super(ctx, new AffineTransform(), new Rectangle2D.Float(), new Rectangle2D.Float());
		rows = new Vector<TableRowPrimitive>();
	}

}

/*
 * Marks a shape as filled or stroked, starting from a solid one-unit stroke with no dash pattern.
 */
package com.evlaro.svg.text;

import java.awt.Graphics2D;
import java.awt.Shape;

public class StrokePrimitive extends Primitive {

	public boolean fill;

	public StrokePrimitive(Graphics2D gr, Shape s, boolean f)
	{
		super(gr, s);
		fill = f;
		dashArray = null;
		strokeWidth = 1f;
	}

	public String toString() {
		return ((fill) ? "Fill" : "Stroke") + super.toString();
	}

}

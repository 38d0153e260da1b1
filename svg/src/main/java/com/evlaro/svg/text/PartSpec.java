/*
 * A rectangle with optional text, title and two URL strings; the no-argument constructor leaves
 * bounds null.
 */
package com.evlaro.svg.text;

import java.awt.geom.Rectangle2D;

public class PartSpec
{
	public Rectangle2D bounds;
	public String text;
	public String img_url;
	public String ext_url;
	public String title;
	
	public PartSpec() {
	}
	public PartSpec(Rectangle2D r) {
		bounds = r;
	}
}

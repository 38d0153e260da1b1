/*
 * Holds one page's layers, number and bounds, plus annotation and part lists that start empty; the
 * layer vector is stored as passed.
 */
package com.evlaro.svg.text;

import java.awt.geom.Rectangle2D;
import java.util.Vector;

public class PageSpec
{
	public Vector<LayerSpec> layers;
	public int pageNo;
	public Rectangle2D pageBounds;
	public Vector<AnnoSpec> annots;
	public Vector<PartSpec> parts;
	
	public PageSpec(int pageNo, Vector<LayerSpec> layers, Rectangle2D pageBounds) {
		this.layers = layers;
		this.pageNo = pageNo;
		this.pageBounds = pageBounds;
		annots = new Vector<>();
		parts = new Vector<>();
	}

}

/*
 * A layer holds an int key compared against the constants below, plus its areas, its primitives
 * and an opacity that starts at zero.
 */
package com.evlaro.svg.text;

import java.awt.geom.Area;
import java.util.Vector;

public class LayerSpec
{
	public static final int STROKE_LAYER	= 0;						
	public static final int FILL_LAYER		= 1;						
	public static final int IMAGE_LAYER		= 2;						
	public static final int TEXT_LAYER 		= 3;						
	public static final int DEBUG_LAYER 	= 999;						
	
	public Vector<Area> paths = new Vector<>();
	public Vector<Primitive> shapes = new Vector<>();
	public float opacity = 0.0f;
	public int key;
	
	public LayerSpec(int key) {
		this.key = key;
	}
}

package com.evlaro.svg.text;

import java.util.Vector;

/**
 * Implementations may modify lspec.shapes in place and tag or move its text primitives.
 */
public interface TextComposer {

	/**
	 * This hook is applied to analyze the layer contents
	 * and compose text pieces of several line segments
	 * together assuming they present a single phrase in
	 * the document.
	 *
	 * @param lspec the layer to be analyzed
	 * @param layers references to other layers existing
	 *               in the current page.
	 */
	public void compose(LayerSpec lspec, Vector<LayerSpec> layers);

}

/*
 * Contract for writers that are configured from a context, write a vector of layers to a Writer
 * and compose character widths from a string argument.
 */
package com.evlaro.svg.text;

import com.evlaro.svg.MultiPageCtx;

import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

public interface MiningWriter {

	void storeTo(Writer sw, Vector<LayerSpec> v) throws IOException;
	
	void configure(MultiPageCtx ctx);
	void composeCharacterWidths(String outputFmtOrRegexpOrTemplate) throws IOException;

}

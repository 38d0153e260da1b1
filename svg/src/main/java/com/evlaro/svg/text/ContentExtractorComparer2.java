/*
 * Adds the layers already collected and two indices to the acceptance test.
 */
package com.evlaro.svg.text;

import java.util.Vector;

public interface ContentExtractorComparer2 extends ContentExtractorComparer
{
boolean acceptable(Primitive newShape, Vector <LayerSpec> already, int al, int ashape);
}

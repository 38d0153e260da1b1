/*
 * Test of whether a new shape may be accepted during content extraction.
 */
package com.evlaro.svg.text;

public interface ContentExtractorComparer
{
boolean acceptable(Primitive newShape);
}

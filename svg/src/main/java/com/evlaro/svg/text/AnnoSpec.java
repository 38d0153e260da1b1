/*
 * One annotation found on a page: its box, the quoted text and a note text.
 */
package com.evlaro.svg.text;

import java.awt.geom.Rectangle2D;

public class AnnoSpec
{
public String text;
public Rectangle2D bounds;
public String citation;	// the annotated text
}

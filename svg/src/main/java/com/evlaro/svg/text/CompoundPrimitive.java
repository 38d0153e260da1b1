/*
 * Groups primitives into one unit with a shared bounding box that grows as members are added.
 * Overlap tests against other compounds use that box. A text primitive only counts as overlapping
 * through the primitive it sits on.
 */
package com.evlaro.svg.text;

import com.evlaro.svg.MultiPageCtx;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

public class CompoundPrimitive extends Primitive
{
public Vector<Primitive> vp;
public Rectangle2D maxBounds = null;
public int layer;
public int index;
public String path;

public void addKindForAll(String kind)
{
for(int j = 0; vp != null && j < vp.size(); j++)
	{
	vp.get(j).addKind(kind);
	}
}

public boolean hasKind(String kind)
{
// Only the first member's kinds are checked, so it stands for the whole group.
return(vp != null && vp.size() >= 1)?vp.get(0).hasKind(kind):false;
}

public CompoundPrimitive(MultiPageCtx ctx)
{
super(ctx, new AffineTransform(), null, new Rectangle2D.Float());
vp = new Vector<Primitive>(); 
}

/**
 * Members of the other compound are copied in one by one, so nesting flattens and duplicates are
 * skipped.
 */
public void add(CompoundPrimitive p)
{
for(int j = 0; j < p.vp.size(); j++)
	add(p.vp.get(j));
}

public void add(Primitive p)
{
if(!vp.contains(p))
	{
	vp.add(p);
	Rectangle2D r = p.bounds;
	if(p instanceof TextPrimitive) r = ((TextPrimitive)p).maxBounds;
	// A member with no box still joins the group but does not widen maxBounds.
	if(r == null) return;
	if(maxBounds == null)
		maxBounds = new Rectangle2D.Double(
			r.getX(),
			r.getY(),
			r.getWidth(),
			r.getHeight()
			);
	else
		{
		// Union is written into maxBounds in place. Boxes (0,0,10,10) and (5,5,10,10) give
		// (0,0,15,15).
		Rectangle2D.union(maxBounds, r, maxBounds);
		}
	}
}

public boolean intersects(Primitive p)
{
if(p instanceof TextPrimitive) return intersects((TextPrimitive)p);
if(p instanceof CompoundPrimitive) return intersects((CompoundPrimitive)p);
Rectangle2D r = p.bounds;
if(p instanceof TextPrimitive) r = ((TextPrimitive)p).maxBounds;
if(r == null) return false;
return maxBounds.intersects(r);
}

public boolean intersects(CompoundPrimitive p)
{
return maxBounds.intersects(p.maxBounds);
}

public boolean intersects(TextPrimitive p)
{
// A text with no onTop never overlaps. Otherwise the test goes through the primitive it sits on.
return (p.onTop == null) ? false : intersects(p.onTop);
}

public String toString()
{
String x = "CompoundPrimitive: items=" + vp.size()
+ ", box="
+ maxBounds.getX() + ", " + maxBounds.getY()
+ ", " + maxBounds.getWidth()
+ ", " + maxBounds.getHeight()
+ "\n"
;
for(int j = 0; j < vp.size(); j++)
	x += "\t" + vp.get(j) + "\n";
return x;
}
}

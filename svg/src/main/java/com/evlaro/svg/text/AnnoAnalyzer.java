package com.evlaro.svg.text;

public class AnnoAnalyzer extends BasicAnalyzer
{
protected void analyze(Primitive p)
{
if(!(p instanceof TextPrimitive)) return;
TextPrimitive tp = (TextPrimitive)p;
// Each text primitive yields at most one annotation, because it is recorded as processed once
// used.
if(processed.contains(tp)) return;
// Only text longer than 50 characters becomes an annotation; shorter pieces are left alone.
if(p.hasKind("citate") && tp.textPiece.length() > 50)
	{
	AnnoSpec ap = new AnnoSpec();
	ap.bounds = tp.maxBounds;
	ap.text = "";
	ap.citation = tp.textPiece;
	pspec.annots.add(ap);
	processed.add(tp);
	}
else
if(tp.onTop != null && tp.onTop instanceof CompoundPrimitive
  && tp.textPiece.length() > 50)
	{
	AnnoSpec ap = new AnnoSpec();
	// The annotation box is the compound's box of all its members, not the text's own bounds.
	ap.bounds = ((CompoundPrimitive)tp.onTop).maxBounds;
	ap.text = "";
	ap.citation = tp.textPiece;
	pspec.annots.add(ap);
	processed.add(tp);
	}
}
}

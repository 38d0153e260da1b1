package com.evlaro.svg.text;

import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * This class represents an analyzer which scans the PageSpec object
 * to find meaningful elements and consolidate them into the list of PartSpec
 * objects to be included into the output metadata.
 */

public class PartsAnalyzer extends BasicAnalyzer {

	/**
	 * Records held here are what lookForParticle tries to match; a new text box is reused only
	 * when it lies fully inside one of them.
	 */
	private Vector<PartSpec> knownP = new Vector<PartSpec>();

	/**
	 * Search in the list of already registered part records if there is one
	 * which may represent specified record, i.e. the box is
	 * the same or lays inside existing box bounds.
	 *
	 * @param bounds
	 *            the working bounds
	 */
	private PartSpec lookForParticle(Rectangle2D bounds) {
		for (int j=0; j<knownP.size(); j++) {
			PartSpec pp = knownP.get(j);
			// Stored bounds keep their full precision for the intersection test.
			Rectangle2D rp = new Rectangle2D.Double(
				pp.bounds.getX(), pp.bounds.getY(),
				pp.bounds.getWidth(), pp.bounds.getHeight()
			);
			Rectangle2D ix = rp.createIntersection(bounds);
			// Boxes that miss or only touch yield zero or negative area and never match.
			if (ix.getWidth() * ix.getHeight() <= 0)
				continue;
			// A match needs the intersection to equal the query box exactly, so the query must lie
			// wholly inside the stored box; partial overlaps do not count.
			if (ix.getWidth() == bounds.getWidth() &&
			    ix.getHeight() == bounds.getHeight()) {
				return pp;
			}
		}
		// With no containing box a new record for these bounds is returned, and kept for the
		// pieces that follow.
		PartSpec pp = new PartSpec(bounds);
		knownP.add(pp);
		return pp;
	}

	/**
	 * Return short name (without path) of the specified resource name.
	 */
	private String getSName(String s) {
		if (s == null)
			return null;
		// Backslashes become slashes first so either separator is cut, e.g. "a\\b/c.png" gives
		// "c.png".
		s = s.replace('\\','/');

		int z = s.lastIndexOf('/');
		if (z >= 0)
			s = s.substring(z+1);
		return s;
	}

	/**
	 * Append the specified text to the PartSpec object's text field.
	 */
	private void setText(PartSpec pp, String x) {
		// Later pieces are set apart from earlier ones by a blank HTML line.
		if (pp.text != null)
			pp.text = pp.text + "<br/><br/>" + x;
		else
			pp.text = x;
	}

	/**
	 * Special processing of the Gallery case: the corresponding elements'
	 * sequences can have one of the following structures:
	 *  - single Image primitive
	 *  - single Compound primitive having the [path] and [Label...] fields
	 *    all sharing the same bounding box.
	 * In such case return the handcrafted PartSpec object aggregating both
	 * resource path and any decoded text.
	 */
	private PartSpec analyzeGalleryCase(Primitive p) {
		PartSpec pp = null;
		if (p instanceof ImagePrimitive) {
			pp = new PartSpec(p.bounds);
			ImagePrimitive ip = (ImagePrimitive) p;
			String spath = getSName(ip.path);
			if (spath != null) {
				pp.img_url = spath;
			}
			if (ip.label != null) {
				pp.title = ip.label.textPiece;
				// Marking the label processed keeps analyze from emitting it again as a citation
				// part.
				processed.add(ip.label);
			}
		}
		else
		if (p instanceof CompoundPrimitive) {
			CompoundPrimitive ip = (CompoundPrimitive) p;
			// Element 0 of vp gives the part's box and text is taken from index 1 on, so vp must
			// not be empty.
			pp = new PartSpec(ip.vp.get(0).bounds);
			String text = "";
			for (int j=1; j<ip.vp.size(); j++) {
				Primitive x = ip.vp.get(j);

				if (x instanceof TextPrimitive) {
					// Every label ends with "<br/>"; with no text elements the result is the empty
					// string.
					text += (((TextPrimitive) x).textPiece) + "<br/>";
					processed.add((TextPrimitive) x);
				}
			}
			String spath = getSName(ip.path);
			if (spath != null) {
				pp.img_url = spath;
			}
			pp.text = text;
		}

		return pp;
	}

	protected void analyze(Primitive p)
	{
		PartSpec pp = null;

		// Gallery handling runs first so the labels it consumes are already in processed for the
		// check below.
		if (p.hasKind(Primitive.IN_GALLERY)) {
			pp = analyzeGalleryCase(p);
			if (pp != null)
				pspec.parts.add(pp);
		}

		if (p instanceof TextPrimitive) {

			TextPrimitive tp = (TextPrimitive) p;
			if (processed.contains(tp))
				return;

			if (p.hasKind(Primitive.IN_CITATE)) {
				// Citation text is grouped by the shape it sits on when known, otherwise by its
				// own maximum bounds.
				pp = lookForParticle(
					(tp.onTop != null)
						? tp.onTop.bounds
						: tp.maxBounds
				);
				setText(pp, tp.textPiece);
			}

			if (tp.boldWords != null && tp.boldWords.size() > 0) {
				String text = "See also: <ul>";
				for (int j=0; j<tp.boldWords.size(); j++) {
					TextPrimitive x = tp.boldWords.get(j);
					text += "<li>" + x.textPiece + "</li>";
				}
				text += "</ul>";
			}

			// A record reused for a later piece is listed once.
			if (pp != null && !pspec.parts.contains(pp))
				pspec.parts.add(pp);
		}
	}

}

/*
 * Turns one page's layered primitives into an XML-like content stream and a set of image files.
 * The public storeTo(Writer, Vector) drives each page: it fills in missing bounds, tags text
 * sitting on shapes, groups and renders large images with nearby captions, finds quoted citations
 * and their authors, adds the page's words to a shared index, prints any text still untagged, then
 * paints a cover, a reduced page raster and gzipped SVG background and text layers. configure and
 * setData must be called before it; the shared MultiPageCtx carries styles, the word index and the
 * image composing layer from page to page. storeProlog and storeEpilog wrap the pages, and
 * writeWordsMap dumps the word index.
 */
package com.evlaro.svg.text;

import com.evlaro.svg.MultiPageCtx;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.Element;

public class ContentExtractorWriter implements MiningWriter {
	
	private String folder;
	private String uuid;
	private int pageNo;
	/**
	 * Counter for resource names; setData never resets it, so it keeps counting across every page
	 * handled by this writer.
	 */
	private int resNo = 0;
	private MultiPageCtx ctx = null;
	private final static int MIN_GALLERY_IMAGE_SIZE = 200;
	
	/**
	 * Pre-increments the counter, so with folder "out", prefix "composed-", page 3 and a fresh
	 * counter, ext ".png" gives "out/composed-3-1.png".
	 */
	public File makeNewName(String prefix, String ext) {
		return new File( folder + "/"+ prefix + pageNo + "-" + (++resNo) + ext);
	}
	
	public File makeNewCoreName(String ext) {
		// Picks the base name from ext: "cover.png" gives "out/cover.png", ".index" gives
		// "out/main.index", ".png" on page 3 gives "out/3.png", and any other ext such as
		// ".bg.svg" gives "out/3-<uuid>.bg.svg".
		String name = ext.equals("cover.png") ? "" : ext.equals(".index") ? "main"  : ext.equals(".png") ? "" + pageNo: pageNo+ "-" +uuid;
		return new File( folder + "/" + name + ext);
	}
	
	public void setData(String folder, String uuid, int pageNo) {
		this.pageNo = pageNo;
		this.folder = folder;
		this.uuid = uuid;
	}

	/**
	 * Needs configure to have run, since it reads ctx.knownStyles; styles come out in the map's
	 * enumeration order, and each key is cast to String. It opens the pdf root element, which
	 * storeEpilog closes.
	 */
	public void storeProlog(Writer w) throws IOException {
		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		w.write("<pdf>\n");
		{
			Enumeration en = ctx.knownStyles.keys();
			w.write("<style>\n");
			while (en.hasMoreElements()) {
				Object okey = en.nextElement();
				String name = (String)okey;
				Style s = (Style) ctx.knownStyles.get(name);
				storeTo(w, s);
			}
			w.write("</style>\n");
		}
	}
	
	/**
	 * Writes a CSS-like rule for the style; the font description is put inside a block comment.
	 */
	private void storeTo(Writer w, Style s) throws IOException {
		w.write(s.nameRef + " {\n");
		w.write("\tcolor:"+s.colorDef+";\n");
		w.write("\t/* style: " + s.name + "\n" );
		w.write("\tfont="+HtmlFont.getBody(s.font, s.frc, s.knownChars, s.extraFontFamily));
		w.write("\t*/\n\n" );
		w.write("}\n");
	}

	public void storeEpilog(Writer w) throws IOException {
		w.write("</pdf>\n");
	}
	
	/**
	 * Fills in bounds from the transformed shape only where bounds are still missing. Layers with
	 * no paths or no shapes are skipped entirely, so their primitives keep whatever bounds they
	 * already had.
	 */
	private void prepareData(Vector<LayerSpec> v) {
		for(int j=0; j<v.size(); j++) {
			LayerSpec spec = v.get(j);
			
			if(spec.paths.size() == 0 || spec.shapes.size() == 0)
				continue;
			
			for(int k=0; k<spec.shapes.size(); k++) {
				Primitive p = spec.shapes.get(k);
				if(p.transformedShape != null) {
					if(p.bounds == null)
						p.bounds = p.transformedShape.getBounds2D();
				}
			}
		}
	}
	
	
	/**
	 * Searches only the one layer, starting at startPos, and returns the first text that has the
	 * same onTop object (reference comparison) and a y not above tt's. Non-matching texts are
	 * skipped rather than ending the search; an out-of-range layer or no match gives null.
	 */
	private TextPrimitive findNextText(Vector<LayerSpec> v, int startLayer, int startPos, TextPrimitive tt) {
		if(v.size() > startLayer && startLayer >= 0) {
			LayerSpec lspec = v.get( startLayer);
			for(int j=startPos; j<lspec.shapes.size(); j++) {
				Primitive p = lspec.shapes.get(j);
				
				if( p instanceof TextPrimitive ) {
					TextPrimitive pp = ((TextPrimitive) p);
					if(pp.onTop!=tt.onTop)
						continue;
					if(pp.y<tt.y)
						continue;
					return pp;
				}
				
			}
			return null;
		} else{
			return null;
		}
	}


	/**
	 * Seeds one CompoundPrimitive per accepted primitive and records its layer and index for later
	 * lookups. A ContentExtractorComparer2 is also given the layers and position, while a plain
	 * comparer sees only the primitive. No matches give null, not an empty vector.
	 */
	private Vector<CompoundPrimitive> composeByLambda(Vector<LayerSpec> v, ContentExtractorComparer comparer) {
		
		Vector<CompoundPrimitive> vp = new Vector<CompoundPrimitive>();
		for(int j=0; j<v.size(); j++) {
			LayerSpec lspec = v.get(j);
			for(int i=0; 
					lspec.shapes != null && i<lspec.shapes.size(); i++) {
				Primitive p = lspec.shapes.get(i);
				
				boolean ok = false;
				
				
				
				if(comparer instanceof ContentExtractorComparer2) {
					ContentExtractorComparer2 comparer2 = (ContentExtractorComparer2)comparer;
					ok = comparer2.acceptable(p, v, j, i);
				} else {
					ok = comparer.acceptable(p);
				}
				
				if(ok) {
					CompoundPrimitive cp = new CompoundPrimitive(p.ctx);
					cp.add(p);
					cp.layer = j;
					cp.index = i;
					vp.add(cp);
				}
			} //i
		} //j
		
		if(vp.size() == 0) {
			return null;
		}
		
		return vp;
	}
	
	private static class BigImagesLambda implements ContentExtractorComparer {
		
		public boolean acceptable(Primitive p) {
			if (p instanceof ImagePrimitive) {								
				// Accepts an image when either side exceeds 66, so a 70 by 10 image qualifies. It
				// reads bounds directly, which prepareData is expected to have filled in.
				if(p.bounds.getHeight()>66 ||
					p.bounds.getWidth()>66) {
					return true;
				}
			}
			return false;
		}
	} //BigImagesLambda
	
	
	/**
	 * Grows each compound by absorbing any primitive in a higher layer that intersects it. The
	 * do-while repeats the scan because a larger compound can now reach primitives that it missed
	 * before; the loop ends after a full pass adds nothing.
	 */
	private void mergeLayeredPrimitives(Vector<CompoundPrimitive> vp, Vector<LayerSpec> v) {
		boolean added;
		
		for(int k=0; k<vp.size(); k++) {
			do {
				added = false;
				CompoundPrimitive cp = vp.get(k);
				
				//j+1: check up layers
				for(int j=cp.layer+1; j<v.size(); j++) {
					LayerSpec lspec = v.get(j);
					for(int i=0; 
							lspec.shapes != null && i<lspec.shapes.size(); i++) {
						Primitive p = lspec.shapes.get(i);
						
						if(cp.intersects(p)) {
							//paint that fragment onto the image
							if(cp.vp.contains(p)) {
								continue;
							}
							
							added = true;
							cp.add(p);
							p.addKind("bigimage");
						}
						
					} //i
				} //j
			} while(added);
		} //k

		
		// Second pass: text drawn on a shape that is now in a compound joins that compound as
		// well. It is appended to cp.vp directly, so it is not tagged "bigimage" the way absorbed
		// primitives are.
		for(int k=0; k<vp.size(); k++) {
			CompoundPrimitive cp = vp.get(k);
			for(int j=0; j<v.size(); j++) {
				LayerSpec lspec = v.get(j);
				for(int i=0; 
						lspec.shapes != null && i<lspec.shapes.size(); i++) {
					Primitive p = lspec.shapes.get(i);
					if( p instanceof TextPrimitive ) {
						TextPrimitive tp = (TextPrimitive) p;
						if(tp.onTop!=null) {
							if(!cp.vp.contains(tp) && cp.vp.contains(tp.onTop)) {
								cp.vp.add(tp);
							}
						} 
					}
				} //i
			} //j
		} //k
		
	}

/*
	1. Compose sorted list of images by layer
	2. For each image: iterate above layers
		2a. For each overlapping primitive
				add into images
	3. For each image: iterate above layers
		3a. For each text primitive belonging to image
			-- add that text to image

	4. Unite overlapping images
	5. Render images

	*/
	private void compressOverlappings(Vector<CompoundPrimitive> vp) {
		
		// Sorts by ascending layer, so lower compounds absorb higher ones; the subtraction relies
		// on layer numbers being small.
		Collections.sort(vp, new Comparator<CompoundPrimitive>() {
			public int compare(CompoundPrimitive o1, CompoundPrimitive o2) {
				return (o1.layer - o2.layer);
			}
		});
		
		
		// Merges every later compound that intersects the current one into it. After a removal,
		// --i re-reads the same index, which now holds the next element.
		for(int j=0; j<vp.size(); j++) {
			CompoundPrimitive cp = vp.get(j);
			for(int i=j+1; i<vp.size(); i++) {
				CompoundPrimitive cp2 = vp.get(i);
				if(cp.intersects(cp2)) {
					vp.remove(i);
					cp.add(cp2);
					--i;
				}
			}			
		}
	}

	/**
	 * Returns the first text, in layer order, that is not on a shape and lies wholly above or
	 * below the image, less than two text heights away; e.g. text height 10 with a 15 gap
	 * qualifies, a 20 gap does not. It also rejects text taller than five text heights. The text's
	 * horizontal centre must fall inside the image and within 0.4 of the image width from the
	 * image's centre: with image x=100 and width 200, a centre at 260 gives 0.3 and is accepted,
	 * while 290 gives 0.45 and is rejected.
	 */
	private TextPrimitive acquireLabelForImage(ImagePrimitive ip, Vector<LayerSpec> v) {
		Rectangle2D r1 = ip.bounds;
		
		for(int j=0; j<v.size(); j++) {
			LayerSpec lspec = v.get(j);
			for(int i=0; 
					lspec.shapes != null && i<lspec.shapes.size(); i++) {
				Primitive p = lspec.shapes.get(i);
				if( p instanceof TextPrimitive ) {
					TextPrimitive pp = ((TextPrimitive) p);
					if(pp.onTop!=null) 
						continue;
					
					Rectangle2D r2 = pp.maxBounds;
					boolean tryMe = false;
					// text above the image, close enough
					if(r1.getY() > r2.getY()+r2.getHeight())
					{
						double distance = r1.getY() - (r2.getY()+r2.getHeight());
						if(distance >= pp.height*2) continue;
						tryMe = true; 
					}
					// text below the image, close enough
					if(r1.getY()+r1.getHeight() < r2.getY())
					{
						double distance = r2.getY() - (r1.getY()+r1.getHeight());
						if(distance >= pp.height*2) continue;
						tryMe = true;
					}
					
					if(tryMe) {
						if(r2.getHeight() > 5*pp.height) {
							continue; //Too large to be a title
						}  else {
							double textcenterX = (r2.getX() + r2.getWidth() / 2);
							
							if((textcenterX > r1.getX() &&
								textcenterX < (r1.getX() + r1.getWidth()))) {
								double imcenterX = r1.getX() + r1.getWidth() / 2;
								
								//left or right, not centered, we do not accept
								if(Math.abs(imcenterX - textcenterX)/r1.getWidth() < 0.4) {
									pp.addKind("bigimage");
									return pp;
								}
							}
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * The composing layer is created once and kept in ctx, so compounds from every page end up in
	 * the same layer.
	 */
	private LayerSpec makeComposersLayer() {
		if(ctx.cpsLayer != null) return ctx.cpsLayer;
		return ctx.cpsLayer = new LayerSpec(999); //Image Composing Layer
	}

	/**
	 * Relies on prepareData having run, since the filter reads bounds. Each surviving compound is
	 * expected to have its seeding image first in cp.vp, which the cast depends on. Compounds
	 * wider and taller than 200 are tagged "gallery" throughout.
	 */
	private void composeBigImages(Writer w, Vector<LayerSpec> v) throws IOException {
			Vector<CompoundPrimitive> vp = composeByLambda(v, new BigImagesLambda());
			
			if(vp == null || vp.size() == 0)
				return;
			
			//5. paint the selected primitives
			mergeLayeredPrimitives(vp, v);
			compressOverlappings(vp);
			LayerSpec clspec = makeComposersLayer();
			
			for(int j=0; j<vp.size(); j++) {
				CompoundPrimitive cp = vp.get(j);
				ImagePrimitive ip = (ImagePrimitive) cp.vp.get(0);
				ip.addKind("bigimage");
				
				Rectangle2D r = cp.maxBounds;
				if(r.getWidth() > MIN_GALLERY_IMAGE_SIZE &&
				   r.getHeight() > MIN_GALLERY_IMAGE_SIZE) {
					cp.addKindForAll("gallery");
				}

				File file = renderAsImage(cp, v);
				
				// A rendered image is written as an image element, with its caption as the content
				// if one was found; the caption is also stored on the image.
				if(file != null ){
					//'<image src="file">label</image>
					TextPrimitive tp = acquireLabelForImage(ip, v);
					if(tp!=null) {
						w.write("\t<image src=\"" + xmlEscape(file.getPath()) +  "\">"+
									xmlEscape(tp.textPiece) + 
								"</image>\n"
							   );
					} else {
						w.write("\t<image src=\"" + xmlEscape(file.getPath()) +  "\"/>\n"
							   );
					}
					ip.label = tp;
				} else {
					// If rendering failed for a lone image, its "bigimage" tag is taken back off.
					if(cp.vp != null && cp.vp.size() == 1) {
						cp.vp.get(0).removeKind("bigimage"); //a single primitive
					}
				}
				
				// Every compound goes into the composing layer, whether or not it was rendered.
				clspec.shapes.add(cp);
			}
	}


	private void paintLayer(Graphics2D g2, LayerSpec lspec) throws IOException {
		LayerPainter.paintLayer(g2, lspec);
	}


	private void paintLayers(Graphics2D g2, Vector<LayerSpec> v) throws IOException {
		LayerPainter.paintLayers(g2, v);
	}

	/**
	 * Writes one PNG per layer, named like "layer-3-5-0.png" for layer 0. Layers with no image are
	 * skipped, and a failed write is printed without stopping the rest.
	 */
	private void buildImagesFromLayers(Vector<LayerSpec> v) throws IOException {
		//Create the buffered image
		Vector<BufferedImage> biv = LayerPainter.buildImagesFromLayers(v, ctx.pageBounds);
		
		for(int j=0; j<biv.size();j++) {
			BufferedImage bi = biv.get(j);
			// A layer with an empty area has no image.
			if (bi == null)
				continue;
			try {
				File newName = makeNewName( "layer-", "-" + j + ".png");
				ImageIO.write(bi, "png", newName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Gives null when the painter produces no image or the write fails; on success it records the
	 * file path on the compound.
	 */
	private File renderAsImage(CompoundPrimitive cp, Vector<LayerSpec> v) throws IOException {
		//Create the buffered image
		BufferedImage bi = LayerPainter.renderAsImage(cp, v);
		if(bi==null) {
			return null;
		}
		try {
			File newName = makeNewName( "composed-", ".png");
			ImageIO.write(bi, "png", newName);
			cp.path = newName.getPath();
			return newName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private void buildPngAndSvgPairs(Vector<LayerSpec> v) throws IOException {
		
		BufferedImage page = null;
		File newName = null;
		Graphics2D g2 = null;
		// The rectangle runs from the origin to the page's far corner, so a page whose bounds are
		// offset still fits.
		Rectangle2D r = new Rectangle2D.Double(
				0, 0,
				ctx.pageBounds.getX()+ctx.pageBounds.getWidth(),
				ctx.pageBounds.getY()+ctx.pageBounds.getHeight()
				);

		// Only the first page, as counted by ctx, also gets a full-size cover with a watermark.
		if(ctx.pageNo == 0) {
			//1a. create cover
			BufferedImage cover = LayerPainter.buildRasterImage(r);
			g2 = LayerPainter.buildGraphicsFromRaster(cover, r);
			LayerPainter.paintBackground(g2, v);
			LayerPainter.paintTexts(g2, v);
			
			//Add watermark
			LayerPainter.addWatermark(g2, ctx.pageBounds);
			g2.dispose();
			
			newName = makeNewCoreName("cover.png");
			ImageIO.write(cover, "png", newName);
			cover = null;
		}
		
		//1b. create low-quality true page
		page = LayerPainter.buildRasterImage(r, 0.3f);
		g2 = LayerPainter.buildGraphicsFromRaster(page, r, 0.3f);
		LayerPainter.paintBackground(g2, v);
		LayerPainter.paintTexts(g2, v);
		g2.dispose();
		newName = makeNewCoreName(".png");
		ImageIO.write(page, "png", newName);
		page = null;

		//2a. create SVG background
		SVGGraphics2D svgGenerator = LayerPainter.buildGraphicsFromVector(r);
		// Fills the page area red before the background is painted over it.
		svgGenerator.setColor(Color.red);
		svgGenerator.fill(ctx.pageBounds);
		
		LayerPainter.paintBackground(svgGenerator, v);
		
		// Closing the writer also closes the gzip and file streams, which finishes the compressed
		// file.
		OutputStream fos = new GZIPOutputStream(new FileOutputStream(makeNewCoreName(".bg.svg")));
		Writer os = new OutputStreamWriter(fos, "UTF-8");
		Element svgRoot = svgGenerator.getRoot();
		LayerPainter.removeExtraFiltersFromVector(svgRoot, r);
		svgGenerator.stream(svgRoot, os, false, true);
		os.close();
		svgGenerator.dispose();
		
		//2b. create SVG text
		svgGenerator = LayerPainter.buildGraphicsFromVector(r);
		LayerPainter.paintTexts(svgGenerator, v);
		fos = new GZIPOutputStream(new FileOutputStream(makeNewCoreName(".txt.svg")));
		os = new OutputStreamWriter(fos, "UTF-8");
		svgRoot = svgGenerator.getRoot();
		LayerPainter.removeExtraFiltersFromVector(svgRoot, r);
		svgGenerator.stream(svgRoot, os, false, true);
		os.close();
		svgGenerator.dispose();

	}


	private static class CitatesLambda implements ContentExtractorComparer {
		
		/**
		 * Accepts trimmed text of at least three characters that begins and ends with a quote
		 * character; a text of just two quote characters is too short.
		 */
		public boolean acceptable(Primitive p) {
			if (!(p instanceof TextPrimitive)) {
				return false;
			}
			{
			TextPrimitive pp = ((TextPrimitive) p);

			String x = pp.textPiece.trim();
			if(x.length()<3) {
				return false;
			}

			// quoted on both ends
			if(TextPrimitive.isQuote(x.charAt(0)) &&
					TextPrimitive.isQuote(x.charAt(x.length()-1))
				) {								
				return true;
			}
			return false;
		}
		}
	}
	
	/**
	 * Each citation's author is the next text after it in the same layer, found by findNextText,
	 * and it counts only if its trimmed text is longer than one character and starts with a dash.
	 */
	private void composeCitatesAndAuthors(Writer w, Vector<LayerSpec> v) throws IOException {
		Vector<CompoundPrimitive> vp = composeByLambda(v, new CitatesLambda());
		
		if(vp == null || vp.size() == 0)
			return;
		
		//5. paint the selected primitives
		for(int j=0; j<vp.size(); j++) {
			CompoundPrimitive cp = vp.get(j);
			TextPrimitive pp = (TextPrimitive) cp.vp.get(0);
			
			pp.addKind("citate");
			w.write("\t<citate><text>");
			w.write(xmlEscape(pp.textPiece.trim()));
			w.write("</text>");
			
			TextPrimitive p2 = findNextText(v, cp.layer, cp.index + 1, pp);
			
			if(p2!=null) {
				String x = p2.textPiece.trim(); //check: next text starts with a dash
				if(x.length()<=1) {
					//nothing
				} else
				if(TextPrimitive.isDash(x.charAt(0))) {
					
					p2.addKind("citate-author");
					
					w.write("<author>");
					w.write(xmlEscape(x));
					w.write("</author>");
				}
			}
			
			w.write("</citate>\n");
		}
	}

	private static class TextOnShapesLambda implements ContentExtractorComparer {
		
		
		public boolean acceptable(Primitive p) {
			return ( p instanceof TextPrimitive && 
							((TextPrimitive) p).onTop!=null);
		}
		
	} //TextOnShapesLambda
	
	/**
	 * Writes each text on a shape as a box element whose attributes are the raw double values of
	 * its maxBounds.
	 */
	private void composeTextInShapes(Writer w, Vector<LayerSpec> v) throws IOException {
		
		Vector<CompoundPrimitive> vp = composeByLambda(v, new TextOnShapesLambda());
		
		if(vp == null || vp.size() == 0)
			return;
		
		//5. paint the selected primitives
		for(int j=0; j<vp.size(); j++) {
			CompoundPrimitive cp = vp.get(j);
			TextPrimitive pp = (TextPrimitive) cp.vp.get(0);
			
			pp.addKind("shape");
			w.write("\t<box l=\"" + pp.maxBounds.getX() + "\" t=\"" + pp.maxBounds.getY() + 
					"\" w=\"" + pp.maxBounds.getWidth() + "\" h=\"" + pp.maxBounds.getHeight() + "\">");
			w.write(xmlEscape(pp.textPiece));
			w.write("</box>\n");
		}
	}

	
	//-------------------------
	
	private void printUntaggedRestOfPage(Writer w, Vector<LayerSpec> v) throws IOException {
		// Skips every primitive that hasClassId reports as tagged, so it must run after all the
		// tagging steps.
		for(int j=0; j<v.size(); j++) {
			LayerSpec lspec = v.get(j);
			for(int i=0; 
					lspec.shapes != null && i<lspec.shapes.size(); i++) {
				Primitive p = lspec.shapes.get(i);
				
				if(p.hasClassId())
					continue;
				
				storeTo(w, p);
			}
		}
	}
	
	
	/**
	 * Only text is written, as a paragraph classed by its style's nameRef; images and any other
	 * primitive types produce nothing.
	 */
	private void storeTo(Writer w, Primitive p) throws IOException {
		if (p instanceof ImagePrimitive) {
			// images are not written here
		}  else
		if( p instanceof TextPrimitive ) {
			TextPrimitive tp = (TextPrimitive) p;
			w.write("<p class='" + xmlEscape(tp.getStyle().nameRef) + "'>");
			w.write(xmlEscape(tp.textPiece));
			w.write("</p>\n");
		}
	}
	
	/**
	 * A null input gives an empty string; the five XML special characters become entities and
	 * everything else is copied.
	 */
	private static String xmlEscape(String s) {
		if(s == null) return "";
		StringBuilder sb = new StringBuilder(s.length());
		for(int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			switch(c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private static String jsonEscape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for(int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			if(c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if(c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Splits each text on whitespace and the listed punctuation; a hyphen is not a delimiter, so
	 * "well-known" stays one token. Words are case-sensitive, and each maps to the list of pages
	 * it appears on, with each page listed once.
	 */
	private void findAllWords(Vector<LayerSpec> v) {
		for(int j=0; j<v.size(); j++) {
			LayerSpec lspec = v.get(j);
			for(int i=0; 
					lspec.shapes != null && i<lspec.shapes.size(); i++) {
				Primitive p = lspec.shapes.get(i);
				
				if(p instanceof TextPrimitive ) {
					TextPrimitive tp = (TextPrimitive) p;
					StringTokenizer st = new StringTokenizer(tp.textPiece,
							" \t" +
							"!@#$%^&*(){}[]\\'\"?/<>,./|" );
					while( st.hasMoreTokens() ) {
						String k = st.nextToken();
						Vector<Integer> x = ctx.knownWords.get(k);
						if(x == null) {
							x = new Vector<Integer>();
							ctx.knownWords.put(k, x);
						}
						
						if(!x.contains(ctx.pageNo)) {
							x.add(ctx.pageNo);
						}
						
					}
				}
			}
		}
	}

	
	/**
	 * Opens a 1-based page element. The order of steps matters: bounds are filled before the image
	 * filter reads them, citations are found after images, and untagged text is printed last, once
	 * every tag is set. Raster and SVG files are written after the page element is closed.
	 */
	public void storeTo(Writer w, Vector<LayerSpec> v) throws IOException {
		
		w.write("<page n=\"" + (pageNo+1) + "\">\n");
		
		prepareData(v);
		composeTextInShapes(w, v);
		composeBigImages(w, v);
		composeCitatesAndAuthors(w, v); //Process quotes after images
		findAllWords(v);
		printUntaggedRestOfPage(w, v);

		w.write("</page>\n");

		//Paint: BG & TXT in parts..
		buildPngAndSvgPairs(v);
	}

	public void configure(MultiPageCtx ctx) {
		this.ctx = ctx;
	}

	
	/**
	 * Writes the index as a JSON object of word to comma-joined page list, e.g. "hello":"0,2",
	 * with pages counted from 0 and entries in key-set order.
	 */
	public void writeWordsMap() throws IOException {
		FileOutputStream fos = new FileOutputStream(makeNewCoreName(".index"));
		Writer os = new OutputStreamWriter(fos, "UTF-8");
		os.write("{");
		for(Iterator<String> iterator = ctx.knownWords.keySet().iterator(); iterator.hasNext(); ) {
			String k = iterator.next();
			Vector<Integer> x = ctx.knownWords.get(k);
			os.write("\"");
			os.write(jsonEscape(k));
			os.write("\":\"");
			for(int j=0; j<x.size(); j++) {
				if(j>0)
					os.write(",");
				os.write(x.get(j).toString());
			}
			os.write("\"");
			if(iterator.hasNext())
				os.write(",");
		}
		os.write("}");
		os.flush();
		os.close();
	}

	/**
	 * Does nothing without ctx.xmlParts. Closing the writer also closes that stream.
	 */
	@Override
	public void composeCharacterWidths(String content) throws IOException {
		if(ctx.xmlParts == null) return;
		Writer os = new OutputStreamWriter(ctx.xmlParts, "UTF-8");
		storeXmlData(os, ctx.pageBounds, content);
		os.close();
	}
	
	
	/**
	 * Casting truncates toward zero: 12.9 gives 12 and -0.5 gives 0.
	 */
	private int xml_round(float x) {
		return (int) x;
	}

	private int xml_round(double x) {
		return (int) x;
	}


	/**
	 * Writes one p element with a 1-based page number and truncated top, left, height and width,
	 * followed by the text when there is any.
	 */
	private void storeXmlData(Writer w, Rectangle2D bounds, String text) throws IOException {
		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		w.write("<pdf2xml>\n");
		
		w.write("<p n=\"");
		w.write("" + (ctx.pageNo + 1));

		w.write("\" t=\"");
		w.write("" + xml_round(bounds.getY())); 

		w.write("\" l=\"");
		w.write("" + xml_round(bounds.getX())); 

		w.write("\" h=\"");
		w.write("" + xml_round(bounds.getHeight())); 

		w.write("\" w=\"");
		w.write("" + xml_round(bounds.getWidth())); 

		w.write("\">\n");

		if(text!=null)
			w.write(text);

		w.write("</p>\n");
		w.write("</pdf2xml>\n");
	}

}

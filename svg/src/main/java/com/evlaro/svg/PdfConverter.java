/*
 * Converts PDF pages into SVG files, one file per page, using either PDFBox or the PDFRenderer
 * library as chosen by a flag bit. Callers run startConversion to open the document and store the
 * flags, then nextPage for each zero-based page, then endConversion to close it; main runs that
 * sequence from command-line options. For each page, nextPage builds a fresh SvgDrawingContext and
 * lets the chosen renderer paint into its Batik SVGGraphics2D. saveTo then writes the drawing
 * under a name derived from the output mask. In startConversion, nextPage and endConversion,
 * failures are logged rather than thrown.
 */
package com.evlaro.svg;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.zip.GZIPOutputStream;

import org.apache.batik.anim.dom.SVG12DOMImplementation;
import org.apache.batik.ext.awt.RenderingHintsKeyExt;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PdfConverter
{
/**
 * Bit flags combined into flags: USE_SVGZ makes nextPage force gzip-compressed .svgz output, and
 * USE_PDFBOX selects PDFBox instead of PDFRenderer.
 */
public  final static int USE_SVGZ = 1; 
public  final static int USE_PDFBOX = 2;

private final static Logger logger = LogManager.getLogger("KitJava");

/**
 * startConversion fills document when USE_PDFBOX is set, and pdf plus fic otherwise; getPages and
 * nextPage test the same bit to pick which one to read.
 */
private PDFFile pdf = null;
private PDDocument document = null;
private FileChannel fic = null;
private int flags = 0;
	
/**
 * Pairs the Graphics2D a renderer draws a page into with the step that writes that drawing out; a
 * subclass must set g2 in its constructor.
 */
private static abstract class DrawingContext 
{
	abstract void saveTo (String svgMask, int pageNo, int pages, Rectangle2D bounds) 
		throws Exception;
	Graphics2D g2 = null;
}

/**
 * Each instance owns its own DOM document and generator, which is why nextPage creates one per
 * page: pages never share drawn content.
 */
private static class SvgDrawingContext extends DrawingContext
{
	// Get a DOMImplementation.
	final DOMImplementation domImpl = SVG12DOMImplementation.getDOMImplementation();

	final Document doc = domImpl.createDocument("http://www.w3.org/2000/svg", "svg", null);

	final SVGGraphics2D svgGenerator = new SVGGraphics2D(doc);
	
	SvgDrawingContext ()
	{
		svgGenerator.getGeneratorContext().setPrecision(4);
		// Embed the fonts in the SVG output
		svgGenerator.getGeneratorContext().setEmbeddedFontsOn(true);
		
		// g2 and svgGenerator are the same object, so whatever a renderer draws through g2 lands
		// in doc.
		g2 = svgGenerator;
		
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.setRenderingHint(RenderingHintsKeyExt.KEY_AVOID_TILE_PAINTING, RenderingHintsKeyExt.VALUE_AVOID_TILE_PAINTING_ON);
	}
	    
	/**
	 * Drops a .svg, .svgz or .pdf extension and a trailing dot. For multi-page documents it
	 * appends a hyphen (unless the mask already ends in _ or -) and the page number. Examples:
	 * out.svg, page 3 of 5, gives out-3.svg; out_.svgz gives out_3.svgz; for a one-page file,
	 * in.pdf gives in.svg. The page number is used as passed, so the first page is 0.
	 */
	private static String getFileNameByMask (String mask, int pageNo, int maxP)
	{
		boolean gz = PdfConverter.endsWithIgnoreCase(mask, ".svgz");
			
		if (PdfConverter.endsWithIgnoreCase(mask, ".svg") || gz || PdfConverter.endsWithIgnoreCase(mask, ".pdf"))
		{
			int lastDot = mask.lastIndexOf('.');
			mask = mask.substring(0, lastDot);
		}
			
		if (mask.endsWith("."))
			mask = mask.substring(0, mask.length() - 1);

		if (!mask.endsWith("_") && !mask.endsWith("-") && (maxP > 1))
			mask += "-";
			
		return (mask + (maxP > 1 ? pageNo : "") + ".svg" + (gz ? "z" : ""));
	}

	@Override
	void saveTo (String svgMask, int pageNo, int pages, Rectangle2D bounds) 
		throws Exception
	{
		String fn = getFileNameByMask(svgMask, pageNo, pages);
		// The page's size becomes the SVG's width and height.
		svgGenerator.setSVGCanvasSize(bounds.getBounds().getSize());
		saveTo (fn);
	}
	    
	private void saveTo (String fn) 
		throws Exception
	{
		// Output SVG to a file.
		Element svgRoot = svgGenerator.getRoot();
		OutputStream os = new FileOutputStream(fn);

		try
		{
			if (PdfConverter.endsWithIgnoreCase(fn, ".svgz"))
				os = new GZIPOutputStream(os);
			
			svgGenerator.stream(svgRoot, new OutputStreamWriter(os), false, true);
		}
		finally
		{
			// Closing the GZIP stream writes its trailer, so it must wrap the file stream before
			// anything is written. The file is closed even when writing fails.
			os.close();
		}
	}
}
						  
/**
 * Options are tested once each in a fixed order (engine, output, start, count), followed by the
 * input path and an optional output mask that defaults to the input path. Example: -start=2
 * -count=3 in.pdf on a ten-page file writes in-2.svg, in-3.svg and in-4.svg.
 */
public static void main(String[] argv) 
{
	int start = 0;
	int count = -1;
	int i = 0, flags = 0;
	
	System.out.println("java -jar scand-svg.jar [-engine=pdfbox|pdfrenderer] [-output=svg] [-start=N] [-count=N] infile [outfile]");

	if (argv[i].equals("-engine=pdfbox"))
	{
		flags |= USE_PDFBOX;
		i ++;
	}
	
	if (argv[i].equals("-engine=pdfrenderer"))
	{
		flags &= ~USE_PDFBOX;
		i ++;
	}
	
	if (argv[i].equals("-output=svg"))
	{
		i ++;
	}
	
	if (argv[i].startsWith("-start="))
	{
		start = Integer.parseInt (argv [i].substring(7));
		i ++;
	}
	
	if (argv[i].startsWith("-count="))
	{
		count = Integer.parseInt (argv [i].substring(7));
		i ++;
	}
		
	PdfConverter conv = new PdfConverter ();
	conv.startConversion(flags, argv [i]);
	int pageCount = conv.getPages ();
	
	if (count < 0)
		count = pageCount;
	
	for (int pageNo = start; pageNo < pageCount && pageNo < (count + start); pageNo ++)
		conv.nextPage(pageNo, (argv.length > (i + 1) ? argv [i + 1] : argv [i]));
	
	conv.endConversion ();
}

/**
 * Returns 0 when no document is open, so main converts nothing after a failed startConversion.
 */
public int getPages ()
{
	if ((flags & USE_PDFBOX) == USE_PDFBOX)
		return (document != null ? document.getNumberOfPages() : 0);
	else
		return (pdf != null ? pdf.getNumPages(): 0);
}

public void startConversion (int flags, String pdfFile)
{
	this.flags = flags;
	
	if (pdfFile.startsWith("file://"))
	{
		try 
		{
			File uriFile = new File (new URI (pdfFile));
			pdfFile = uriFile.getAbsolutePath();
		}
		
		catch (Throwable t)
		{
			logger.warn ("startConversion: invalid PDF URI {}", pdfFile, t);
			return;
		}
	}
	
	if ((flags & USE_PDFBOX) == USE_PDFBOX)
	{
		try
		{
			document = Loader.loadPDF(new File (pdfFile));
			// The count is discarded; the call sits inside the try, so a failure here is caught
			// and resets document to null.
			document.getNumberOfPages();
		}
		
		catch (Throwable t)
		{
			document = null;
			logger.warn ("startConversion: failed to load PDF with PDFBox {}", pdfFile, t);
		}
	}
	else
	{
		File file = new File(pdfFile);
		
		try (FileInputStream in = new FileInputStream (file))
		{
			fic = in.getChannel();
	
			MappedByteBuffer mbb = fic.map (FileChannel.MapMode.READ_ONLY, 0, file.length());
							
			pdf = new PDFFile (mbb);
			pdf.getNumPages();
		}
		
		catch (Throwable t)
		{
			pdf = null;
			fic = null;
			logger.warn ("startConversion: failed to open PDF {}", pdfFile, t);
		}
	}
}

/**
 * Case-insensitive suffix test: a.SVGZ against .svgz compares the last five characters and returns
 * true, while a value shorter than the suffix returns false.
 */
private static boolean endsWithIgnoreCase(String value, String suffix) 
{
	int n = suffix.length();
    return (value.length () >= n && value.regionMatches(true, value.length() - n, suffix, 0, n));
}

public void nextPage (int pageNo, String svgMask)
{
	if (svgMask.startsWith("file://"))
	{
		try
		{
			File uriFile = new File(new URI(svgMask));
			svgMask = uriFile.getAbsolutePath ();
		}
		catch (Throwable t)
		{
			logger.warn("nextPage: invalid SVG mask URI {}", svgMask, t);
			return;
		}
	}

	// Replaces the last extension with .svgz, e.g. out.svg becomes out.svgz. For a..svg the
	// trailing dots are stripped first, giving a.svgz.
	if ((flags & USE_SVGZ) == USE_SVGZ)
	{
		boolean gz = endsWithIgnoreCase(svgMask, ".svgz");
		if (!gz)
		{
			int lastDot = svgMask.lastIndexOf('.');
			if (lastDot >= 0)
				svgMask = svgMask.substring(0, lastDot);
			
			while (svgMask.endsWith("."))
				svgMask = svgMask.substring(0, svgMask.length() - 1);
			
			svgMask += ".svgz";
		}
	}
	
	if ((flags & USE_PDFBOX) == USE_PDFBOX)
	{
		try
		{
			int pages = document.getNumberOfPages();
				
			if (pageNo < 0 || pageNo >= pages)	
				return;
					
			PDPage page = document.getPage (pageNo);
					
			if (page != null)
			{
				// Media box size in points with the origin moved to 0,0; it only sets the SVG
				// canvas size.
				PDRectangle mBox = page.getMediaBox ();
				float widthPt = mBox.getWidth();
				float heightPt = mBox.getHeight();
				Rectangle2D bounds = new Rectangle2D.Float (0, 0, widthPt, heightPt);
					        
				DrawingContext ctx = new SvgDrawingContext ();
				new PDFRenderer(document).renderPageToGraphics (pageNo, ctx.g2);
	        			
				ctx.saveTo (svgMask, pageNo, pages, bounds);
			}
		}
		catch (Throwable t)
		{
			logger.warn ("nextPage: PDFBox render failed page {} mask {}", pageNo, svgMask, t);
		}
	}
	else
	{
		try
		{
			int pages = pdf.getNumPages();
				
			// PDFRenderer pages are 1-based. The page is taken once parsed: a renderer started on a
			// page still parsing in the background can wait forever in waitForFinish.
			PDFPage page = pdf.getPage (pageNo + 1, true);
				
			if (page != null)
			{
				// The integer rectangle is the area PDFRenderer draws into, while the
				// floating-point one sets the SVG canvas size.
				Rectangle bounds = page.getBBox ().getBounds(); 
				Rectangle2D boundsF  = page.getBBox ().getBounds2D();
					    
				DrawingContext ctx = new SvgDrawingContext ();
					    
				com.sun.pdfview.PDFRenderer pdfRenderer = new com.sun.pdfview.PDFRenderer (page, ctx.g2, bounds, null, null);
				pdfRenderer.go();
					    
				// Blocks until rendering ends, so saveTo writes a finished page.
				pdfRenderer.waitForFinish();
				ctx.saveTo (svgMask, pageNo, pages, boundsF);
			}
		}
		catch (Throwable t)
		{
			logger.warn ("nextPage: PDFRenderer failed page {} mask {}", pageNo, svgMask, t);
		}
	}
}

/**
 * Closes whatever startConversion opened and clears the fields, so getPages returns 0 afterwards.
 */
public void endConversion ()
{
	try 
	{
		if (fic != null)
			fic.close ();
			
		pdf = null;
		fic = null;
			
		if (document != null)
			document.close ();
			
		document = null;
			
		// just in case...
		System.gc();
		System.gc();
	}
		
	catch (Throwable t)
	{
		logger.warn("endConversion", t);
	}
}

}

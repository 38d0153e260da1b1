/*
 * Answers engine calls for SVG files through SvgCache, which turns a stream into a cached item
 * holding its input and painted tree. draw paints that tree into a native graphics context built
 * from the port and session. generateRgbPreview transcodes the same item to PNG with Batik and
 * rewrites it as raw RGB bytes. The logger is a static field shared with SvgCache and set by
 * setLogger. draw and generateRgbPreview use it without a null check, so setLogger must come
 * first.
 */
package com.evlaro.svg;

import com.evlaro.common.InDesignGraphics2D;
import com.evlaro.common.KitEngine;
import com.evlaro.common.io.CCInputStream;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.apache.batik.anim.dom.SVG12DOMImplementation;
import org.apache.batik.bridge.UserAgent;
import org.apache.batik.ext.awt.RenderingHintsKeyExt;
import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGDocument;

public final class SvgEngine extends SVGAbstractTranscoder implements KitEngine
{
private static Logger logger;

public void setLogger (final Logger kitLogger) 
{
	logger = kitLogger;
	SvgCache.setLogger (kitLogger);
}

public void stop ()
{	
	SvgCache.stop ();
}

@Override
public double[] imagePointSize (CCInputStream stream)
{	
	return SvgCache.getImagePointSize (stream);
}

@Override
public void draw (final CCInputStream stream, final long graphicPort, final long session, final int flags, final boolean underFlattening, final long db) 
{
	try 					
	{			
		String path = stream.getFilename();
		logger.info ("draw: go-go! <{}, {}, {}, {}>", path, graphicPort, session, flags);
			
		// A fresh engine serves as transcoder on every call, so hints never carry over between
		// calls.
		final SvgEngine transcoder = new SvgEngine (); 

		final InDesignGraphics2D g = new InDesignGraphics2D(graphicPort, session, flags, underFlattening, db);
		logger.info ("draw: InDesign context has been created");
		
		// 0.352778 mm per pixel unit equals 25.4/72, so one user unit counts as one point.
		transcoder.addTranscodingHint (KEY_PIXEL_UNIT_TO_MILLIMETER, 0.352778f);
		transcoder.addTranscodingHint (KEY_XML_PARSER_VALIDATING, Boolean.FALSE);
			
		final SvgCache.CacheItem ci = SvgCache.getInstance ().get (stream);
		
		// When the cache item reports true, Batik's SVG 1.2 DOM implementation is requested
		// instead of the default.
		if (ci.isInkscapeDocument())
			 transcoder.addTranscodingHint (SVGAbstractTranscoder.KEY_DOM_IMPLEMENTATION, 
					 						SVG12DOMImplementation.getDOMImplementation());
		 
		logger.info ("SvgCache/draw/before: {}: ctx={}, root={}", 
				ci.getPath(), ci.getBridgeContext(), ci.getRootRef());
							    
		// print catches its own exceptions, so endPaint is still reached when painting throws.
		g.beginPaint ();
		transcoder.print (g, ci);
		g.endPaint ();
			
		logger.info ("SvgCache/draw: {}: ctx={}, root={}", 
				ci.getPath(), ci.getBridgeContext(), ci.getRootRef());
			
		logger.info ("draw: done");
	}
		
	catch (Exception e) 
	{
		// Failures are logged; the caller sees a normal return.
		logger.warn ("print", e);
	}
}

/**
 * On success, writes width*height*3 bytes to out in row-major R, G, B order (a 2 by 1 preview
 * gives six bytes) and returns true; any Exception is logged and yields false.
 */
@Override
public boolean generateRgbPreview (final CCInputStream stream, int width, int height, OutputStream out) 
{
	String filePath = stream.getFilename();
	logger.info("generateRgbPreview: {}", filePath);
	
	// Create a PNG transcoder; a broken image link gets the placeholder that draw shows.
	PNGTranscoder transcoder = new PNGTranscoder()
	{
		@Override
		protected UserAgent createUserAgent ()
		{
			return new SVGAbstractTranscoderUserAgent ()
			{
				@Override
				public SVGDocument getBrokenLinkDocument (Element e, String url, String message)
				{
					return SvgCache.getBrokenHolder (e, url, message);
				}
			};
		}
	};
	
	// Set the transcoding hints.
	transcoder.addTranscodingHint(PNGTranscoder.KEY_WIDTH, (float)width);
	transcoder.addTranscodingHint(PNGTranscoder.KEY_HEIGHT, (float)height);
	transcoder.addTranscodingHint(PNGTranscoder.KEY_BACKGROUND_COLOR, Color.white);
	transcoder.addTranscodingHint(KEY_XML_PARSER_VALIDATING, Boolean.FALSE);
		
	try
	{
		SvgCache.CacheItem ci = SvgCache.getInstance().get(stream);
		
		if (ci.isInkscapeDocument())
			 transcoder.addTranscodingHint (SVGAbstractTranscoder.KEY_DOM_IMPLEMENTATION, 
					 						SVG12DOMImplementation.getDOMImplementation());

		// 3 bytes per pixel
		ByteArrayOutputStream ostream = new ByteArrayOutputStream(3 * width * height);			
		TranscoderOutput output = new TranscoderOutput(ostream);
			
		transcoder.transcode( ci.getInput(), output);

		ostream.flush();
		ostream.close();
	
		// Decode the PNG and scale it to the requested height.
		BufferedImage bi = ImageIO.read(new ByteArrayInputStream(ostream.toByteArray()));

		// Only the vertical axis is scaled: a 50-pixel-high PNG for height 100 is stretched by
		// 2.0, and any columns past the PNG's width keep the new image's initial black.
		AffineTransform xform = AffineTransform.getScaleInstance(1,  (double)height / bi.getHeight());
		BufferedImage goodImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = goodImg.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);					 
		g.drawRenderedImage(bi, xform);
				
		g.dispose();	
				
		// Write raw RGB bytes to the output stream
		out = new BufferedOutputStream (out);
		byte [] rgbPixel = new byte [3];
		for(int i=0;i<height;i++) 
		{
			for(int j=0;j<width;j++) 
			{
				int pixel = goodImg.getRGB(j,i);
				// Bits 16 to 23 of the packed ARGB value are red, 8 to 15 green and 0 to 7 blue;
				// alpha is dropped.
				rgbPixel[0] = (byte)((pixel >> 16) & 0xff);
				rgbPixel[1] = (byte)((pixel >> 8) & 0xff);
				rgbPixel[2] = (byte)(pixel & 0xff);
				out.write(rgbPixel);
			}
		}
		out.flush();
	
		logger.info("generateRgbPreview: {}: we did it!", filePath);
			
		return true;
	}
	catch (Exception e)
	{
		logger.info("generateRgbPreview", e);
		return false;
	}
}
	
@Override
protected void transcode (Document document, String uri, TranscoderOutput output) 
{ 
	// Not used; drawing goes through print()
}

/**
 * Builds the tree first when the item has none; that failure is only traced, and the later getRoot
 * call for painting logs its own failure as a warning. The caller's transform and clip are saved
 * and restored, so the graphics state is unchanged after painting. A non-Graphics2D argument or
 * other error ends in the outer trace log.
 */
private void print (final Graphics graphics, SvgCache.CacheItem item)
{ 
	try
	{
		 if (item.getRootRef() == null)
			try
			{
				item.getRoot();
			}
	
			catch (Exception e)
			{
				logger.trace("transcode: TREE NOT BUILT: ", e);
			}

		logger.info ("SvgCache/print: ctx={}, root={}", 
				item.getBridgeContext(), item.getRootRef());

		Graphics2D g = (Graphics2D)graphics;
	
		g.setRenderingHint (RenderingHintsKeyExt.KEY_TRANSCODING, "Printing");
		g.setRenderingHint (RenderingHintsKeyExt.KEY_AVOID_TILE_PAINTING, RenderingHintsKeyExt.VALUE_AVOID_TILE_PAINTING_ON);
	
		AffineTransform t = g.getTransform();
		Shape clip = g.getClip();
	
		try 
		{
			item.getRoot ().paint(g);
		}
		catch (Exception e) 
		{
			logger.warn("actual paint: ", e);
		}

		g.setTransform(t);
		g.setClip(clip);
	}
	catch (Exception ex) 
	{
		logger.trace("print: ", ex);
	}
}

}

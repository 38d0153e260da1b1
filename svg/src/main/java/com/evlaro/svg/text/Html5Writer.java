/*
 * Writes mined layers as an HTML page. storeTo with the layer vector first unions each layer's
 * path bounds. It then writes a style block from the context's known styles and one div per layer
 * that has both paths and shapes. Each primitive is dispatched by type, and tables recurse through
 * rows into cells. configure must supply the context before a page is written. Images are rendered
 * to numbered PNG files in the working directory.
 */
package com.evlaro.svg.text;

import com.evlaro.svg.MultiPageCtx;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

public class Html5Writer implements MiningWriter
{
private static int imgCount=0;

private MultiPageCtx ctx=null;

public void storeTo(Writer w,Primitive p) throws IOException
{
Rectangle r=p.transformedShape.getBounds();

if ( r==null )
{
	r=new Rectangle();
}

  if ( p instanceof ImagePrimitive )
  {
ImagePrimitive ip=(ImagePrimitive)p;
Rectangle orgR=p.shape.getBounds();

// The canvas covers the transformed bounds; translating by their corner puts that corner at pixel
// 0,0 before xform maps the image into place.
BufferedImage bfi=new BufferedImage(r.width,r.height,BufferedImage.TYPE_INT_ARGB);
Graphics2D g2=(Graphics2D)bfi.getGraphics();

g2.translate(-r.getX(),-r.getY());
g2.transform(ip.xform);

// The image fills the untransformed shape, at its place, before xform applies.
g2.drawImage(ip.image,orgR.x,orgR.y,orgR.width,orgR.height,null);

g2.dispose();

// The counter is static, so file names stay distinct across writers in one run; it advances only
// after the tag is written, so the tag's src and the file name agree.
ImageIO.write(bfi,"PNG",new File("image-"+imgCount+".png"));

w.write("<img src='image-"+imgCount+".png'>");

imgCount++;
  }else  if ( p instanceof TextPrimitive )
  {
TextPrimitive tp=(TextPrimitive)p;

// The class value is the same nameRef that storeTo(Style) writes as the rule's selector.
w.write("<p class='"+tp.getStyle().nameRef+"'>");
w.write(escapeHtml(tp.textPiece));
w.write("</p><br/>\n");
  }else
  if ( p instanceof TablePrimitive )
  {
TablePrimitive tp=(TablePrimitive)p;

w.write("<table border='0'>\n");
   for ( int i=0; i<tp.rows.size(); i++ )
   {
storeTo(w, tp.rows.get(i));
   }
w.write("</table>\n");
  }else
  if ( p instanceof TableRowPrimitive )
  {
TableRowPrimitive tp=(TableRowPrimitive)p;

w.write("\t<tr>\n");
   for ( int i=0; i<tp.columns.size(); i++ )
   {
w.write("\t\t<td>");
storeTo(w, tp.columns.get(i));
w.write("</td>\n");
   }
w.write("\t</tr>\n");
  }else
  {
System.err.println("Shape: dump in HTML is not supported");
  }

}

/**
 * Null gives an empty string; for example a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
 */
private static String escapeHtml(String s)
{
if ( s==null )
{
	return "";
}

StringBuilder sb=new StringBuilder(s.length());
for ( int i=0; i<s.length(); i++ )
{
	char c=s.charAt(i);
	switch ( c )
	{
	case '<': sb.append("&lt;"); break;
	case '>': sb.append("&gt;"); break;
	case '&': sb.append("&amp;"); break;
	case '"': sb.append("&quot;"); break;
	case '\'': sb.append("&#39;"); break;
	default: sb.append(c);
	}
}
return sb.toString();
}

/**
 * Only color is a live declaration; the style name and the font description sit inside a CSS
 * comment.
 */
public void storeTo(Writer w,Style s) throws IOException
{
w.write(s.nameRef+" {\n");

w.write("\tcolor:"+s.colorDef+";\n");
    
w.write("\t/* style: "+s.name+"\n");
w.write("\tfont="+HtmlFont.getBody(s.font, s.frc, s.knownChars, s.extraFontFamily));
w.write("\t*/\n\n");
    
w.write("}\n");
}

/**
 * Hashtable key order is unspecified, so the order of the rules can change between runs.
 */
public void storeTo(Writer w,Hashtable<String,Style> knownStyles) throws IOException
{
Enumeration en=knownStyles.keys();

w.write("<style>\n");
    
while ( en.hasMoreElements() )
{
String name=(String)en.nextElement();
Style s=knownStyles.get(name);

storeTo(w,s);
}
		
w.write("</style>\n");
}

public void storeTo(Writer w,LayerSpec spec,Rectangle2D bounds) throws IOException
{
w.write("<div width=\""+bounds.getWidth()+"\" height=\""+bounds.getHeight()+"\" left=\""+bounds.getX()+"\" top=\""+bounds.getY()+"\">\n");
    
for ( int k=0; k<spec.shapes.size(); k++ )
{
Primitive p=spec.shapes.get(k);

   storeTo(w, p);
}
		
w.write("</div>");
}

@Override
public void storeTo(Writer w,Vector<LayerSpec> v) throws IOException
{
// Each layer gets a slot even when it is skipped, so layerSizes lines up with v by index.
// Rectangle2D.add unions with the starting empty rectangle at 0,0, so each bound also covers the
// origin.
Vector<Rectangle2D> layerSizes=new Vector<Rectangle2D>(v.size());

for ( int j=0; j<v.size(); j++ )
{
LayerSpec spec=v.get(j);

Rectangle2D bounds=new Rectangle2D.Float();

layerSizes.add(bounds);

if ( spec.paths.size()==0 ||
     spec.shapes.size()==0 )
{
	continue;
}

for ( int k=0; k<spec.paths.size(); k++ )
{
Area path=spec.paths.get(k);
Rectangle2D pathBounds=path.getBounds2D();

bounds.add(pathBounds);
}

}

w.write("<html><head><title>Test output</title>\n");

storeTo(w,ctx.knownStyles);

w.write("</head><body>\n");

for ( int j=0; j<v.size(); j++ )
{
LayerSpec spec=v.get(j);

Rectangle2D bounds=layerSizes.get(j);

// Same test as the first pass, so skipped layers get no div.
if ( spec.paths.size()==0 ||
	 spec.shapes.size()==0 )
{
	continue;
}

storeTo(w, spec, bounds);
}

w.write("</body></html>");
}

/* (non-Javadoc)
 * @see com.evlaro.svg.text.MiningWriter#configure(com.evlaro.svg.MultiPageCtx)
 */
@Override
public void configure(MultiPageCtx ctx)
{
  this.ctx=ctx;
}

/* (non-Javadoc)
 * @see com.evlaro.svg.text.MiningWriter#composeCharacterWidths(java.lang.String)
 */
@Override
public void composeCharacterWidths(String content) throws IOException
{
}

}

/*
 * Image primitive holding an AWT image with a path string, a TextPrimitive label and an outline
 * shape; collapse flushes the image and drops the reference.
 */
package com.evlaro.svg.text;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;

public class ImagePrimitive extends Primitive
{
  public Image image;

  public String path;

  public TextPrimitive label;

  public Shape outline;

  public ImagePrimitive(Graphics2D gr, Shape s, Image i)
  {
    super(gr, s);
    image=i;
  }

/* (non-Javadoc)
 * @see com.evlaro.svg.text.Primitive#collapse()
 */
@Override
public void collapse()
{
  if ( image!=null )
  {
	  image.flush();
  }
  
  image=null;
}
  
  
public String toString()
{
return "Image"+super.toString()+" => "+path;
}
}

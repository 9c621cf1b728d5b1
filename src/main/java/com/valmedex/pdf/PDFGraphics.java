/*
 * Records Java2D drawing calls as PDF content instead of painting pixels: draw, fill, string and
 * image calls turn their arguments into elements that are appended to the current PDFPage together
 * with the current transform, color and clip. Graphics state lives in the fields: the
 * user-to-device transform is changed in place by rotate, scale, shear, translate and transform,
 * and the clip is kept as an Area already mapped into device space. setPage must run before any
 * drawing or setFont call, because those use the page, and it resets all state to that page's
 * defaults. Fonts become PDF fonts through the font manager and are registered on the page; images
 * pass through the image manager before being added to the page.
 */
package com.valmedex.pdf;

import com.valmedex.pdf.objects.PDFImageElement;
import com.valmedex.pdf.objects.PDFPage;
import com.valmedex.pdf.objects.PDFShape;
import com.valmedex.pdf.objects.PDFString;
import com.valmedex.pdf.objects.PDFStringList;
import com.valmedex.pdf.util.PDFFont;
import com.valmedex.pdf.util.PDFFontManager;
import com.valmedex.pdf.util.PDFImage;
import com.valmedex.pdf.util.PDFImageManager;
import com.valmedex.pub.Tools;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.awt.print.Paper;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;
import java.util.HashSet;
import java.util.Map;

public class PDFGraphics extends Graphics2D
{
   /**
    * Maps AWT fonts to PDF fonts; every font handed to it here is also registered on the current
    * page so the page knows which fonts it uses.
    */
   private PDFFontManager m_FontManager;
   /**
    * Target of every stream element; null until setPage and again after dispose, so drawing
    * outside that window throws a NullPointerException.
    */
   private PDFPage m_Page;
   private Font m_CurrentFont;
   /**
    * Dialog plain 10; the base for new pages and for attributed text runs that carry no FONT
    * attribute.
    */
   private Font m_DefaultFont;
   /**
    * Kept in step with m_CurrentFont: setFont and setPage set both together, and drawString uses
    * this one for output but the AWT font's size.
    */
   private PDFFont m_CurrentPDFFont;
   /**
    * Shared by all instances and created once; draw compares strokes by identity against it, so
    * only this exact object selects plain outline output.
    */
   private static Stroke m_BasicStroke;
   private Stroke m_Stroke;
   private Composite m_Composite;
   private Color m_Color;
   private Color m_BgndColor;
   /**
    * Held in device space, i.e. already passed through the transform in force when it was set.
    */
   private Area m_CurrentClip;
   /**
    * A 1x1 raster image whose Graphics supplies font metrics, since this class has no raster of
    * its own.
    */
   private BufferedImage m_FMHack;
   private PrintJob m_PrintJob;
   private FontRenderContext m_FontRenderContext;
   private RenderingHints m_RenderingHints;
   /**
    * Mutated in place by the transform methods, so getTransform and setTransform copy rather than
    * share it.
    */
   private AffineTransform m_CurrentTransform;
   private PDFImageManager m_ImageManager;  
  
   protected PDFGraphics(PDFFontManager fm,PDFImageManager im,PrintJob pj)
   {
      m_ImageManager=im;
      m_FontManager=fm;
      m_CurrentPDFFont=fm.getDefaultFont();
      m_DefaultFont=new Font("dialog", Font.PLAIN, 10);
      m_CurrentFont=m_DefaultFont;
      m_Color=Color.black;
      m_BgndColor=Color.white;
      // An empty area until setPage replaces it with the page's imageable area.
      m_CurrentClip=new Area();
      m_CurrentTransform=new AffineTransform(1,0,0,1,0,0);
      m_FMHack=new BufferedImage(1,1,BufferedImage.TYPE_INT_BGR);
      m_PrintJob=pj;
	  m_FontRenderContext=new FontRenderContext(null, true, true);
      // Lazily created on the first construction and then reused, which keeps the identity test in
      // draw valid across instances.
      if (m_BasicStroke==null) m_BasicStroke=new BasicStroke();
      m_Stroke=m_BasicStroke;
      m_Composite=AlphaComposite.SrcOver;
      m_RenderingHints=new RenderingHints(null);
   }

   /** 
    * Not supported; the given hints are ignored.
    */
   public void addRenderingHints(java.util.Map hints)
   {
   }

   public void clearRect(int x, int y, int width, int height)
   {
      // Emitted as a filled rectangle in the background color, so it paints over earlier content
      // on the page rather than erasing it.
      m_Page.addStreamElement(new PDFShape(new Rectangle2D.Double(x,y,width,height),m_CurrentTransform,m_BgndColor,true,m_CurrentClip));   
   }

   public void clip(Shape s)
   {
      // The shape is mapped to device space with the current transform before intersecting, so
      // later transform changes do not move the clip. For example, after translate(10,20), clip of
      // the rectangle 0,0,100,100 keeps the device rectangle spanning 10..110 by 20..120.
      Area a=new Area(s).createTransformedArea(m_CurrentTransform);
	  a.intersect(m_CurrentClip);
	  m_CurrentClip=a;
   }

   public void clipRect(int x, int y, int width, int height)
   {
      // Same as clip(Shape) for a rectangle: each call can only shrink the clip, since the result
      // is intersected with the existing one.
      Shape s=new Rectangle2D.Double(x,y,width,height);
      Area a=new Area(s).createTransformedArea(m_CurrentTransform);
      a.intersect(m_CurrentClip);
      m_CurrentClip=a;
   }

   /** 
    * Not supported; does nothing.
    */
   public void copyArea(int x, int y, int width, int height, int dx, int dy)
   {
   }

   /** 
    * The create method creates a new Graphics2D object that is a copy of this Graphics2D object.
    */
   public Graphics create()
   {
      // setPage runs inside the copy and resets font, color, clip and stroke, so those fields are
      // copied over afterwards. Only the transform is cloned because it is the one field changed
      // in place; the other state objects are shared with this instance.
      PDFGraphics g=new PDFGraphics(m_FontManager,m_ImageManager,m_PrintJob);
      g.setPage(m_Page);
      g.m_CurrentFont=m_CurrentFont;
      g.m_CurrentPDFFont=m_CurrentPDFFont;
      g.m_Stroke=m_Stroke;
      g.m_Composite=m_Composite;
      g.m_Color=m_Color;
      g.m_BgndColor=m_BgndColor;
      g.m_CurrentClip=m_CurrentClip;
      g.m_FontRenderContext=m_FontRenderContext;
      g.m_RenderingHints=m_RenderingHints;
      g.m_CurrentTransform=(AffineTransform)(m_CurrentTransform.clone());
      return g;
   }

   /** 
    * The dispose method will free up any resources used by this Graphics 
    * object.
    */
   public void dispose()
   {
      // After this, any drawing call dereferences a null page or manager and throws.
      m_FontManager=null;
      m_Page=null;
      m_ImageManager=null;
      m_CurrentFont=null;
      m_CurrentPDFFont=null;
      m_Color=null;
      m_BgndColor=null;
      m_CurrentClip=null;
	  m_FMHack=null;
   }

   /** 
    * The draw method renders the outline of the specified Shape using this Graphics 2D context's rendering attributes.
    */
   public void draw(Shape s)
   {
      // A stroke other than the shared basic one is applied here and its outline filled, the same
      // way the fill methods emit shapes; with the basic stroke the shape goes out as a plain
      // outline.
      if (m_Stroke!=m_BasicStroke) 
      {
         s=m_Stroke.createStrokedShape(s);
         m_Page.addStreamElement(new PDFShape(s,m_CurrentTransform,m_Color,true,m_CurrentClip));
      }
      else
      {
         m_Page.addStreamElement(new PDFShape(s,m_CurrentTransform,m_Color,false,m_CurrentClip));
      }
   }

   public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
   {
      // Angles are in degrees, as Arc2D takes them; OPEN leaves the ends of the arc unjoined.
      draw(new Arc2D.Double(x,y,width,height,startAngle,arcAngle,Arc2D.OPEN));
   }

   public void drawGlyphVector(GlyphVector g, float x, float y)
   {
      // The outline is placed at x,y in user space and filled, as glyphs are drawn.
      m_Page.addStreamElement(new PDFShape(g.getOutline(x,y),m_CurrentTransform,m_Color,true,m_CurrentClip));
   }

   public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y)
   {
      // A null destination lets the filter create the result image, which is then drawn at its
      // natural size.
      BufferedImage i2=op.filter(img,null);
      drawImage(i2,x,y,null);
   }

   public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer)
   {
      // The second source corner is exclusive, so the width is sx2-sx1. For example sx1=10
      // and sx2=20 give 10 pixels; the destination is sized the same way.
      PDFImage pdfimg=m_ImageManager.addImage(new PDFImage(img,sx1,sy1,sx2-sx1,sy2-sy1));
      // Destination width and height come from the corner difference in the same way, so flipped
      // corners give negative sizes that are passed on unchanged.
      m_Page.addStreamElement(new PDFImageElement(dx1,dy1,dx2-dx1,dy2-dy1,pdfimg,bgcolor,m_CurrentTransform,m_CurrentClip));
      m_Page.addImage(pdfimg);
      // Returns false in every overload, whatever was drawn.
      return false;
   }

   public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer)
   {
      // Same as the overload above with no background color.
      PDFImage pdfimg=m_ImageManager.addImage(new PDFImage(img,sx1,sy1,sx2-sx1,sy2-sy1));
      m_Page.addStreamElement(new PDFImageElement(dx1,dy1,dx2-dx1,dy2-dy1,pdfimg,null,m_CurrentTransform,m_CurrentClip));
      m_Page.addImage(pdfimg);
      return false;
   }

   public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer)
   {
      // The whole image is registered and then scaled to width by height at x,y.
      PDFImage pdfimg=m_ImageManager.addImage(new PDFImage(img));
      m_Page.addStreamElement(new PDFImageElement(x,y,width,height,pdfimg,bgcolor,m_CurrentTransform,m_CurrentClip));
      m_Page.addImage(pdfimg);
      return false;      
   }

   public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer)
   {
      // Same as above with no background color.
      PDFImage pdfimg=m_ImageManager.addImage(new PDFImage(img));
      m_Page.addStreamElement(new PDFImageElement(x,y,width,height,pdfimg,null,m_CurrentTransform,m_CurrentClip));
      m_Page.addImage(pdfimg);
      return false;   
   }

   public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer)
   {
      PDFImage pdfimg=m_ImageManager.addImage(new PDFImage(img));
      // No size is passed, so the element works out the size from the image.
      m_Page.addStreamElement(new PDFImageElement(x,y,pdfimg,bgcolor,m_CurrentTransform,m_CurrentClip));
      m_Page.addImage(pdfimg);
      return false;
   }

   public boolean drawImage(Image img, int x, int y, ImageObserver observer)
   {
      PDFImage pdfimg=m_ImageManager.addImage(new PDFImage(img));
      // The natural size is read with a null observer; the element is then placed at x,y.
      m_Page.addStreamElement(new PDFImageElement(x,y,img.getWidth(null),img.getHeight(null),pdfimg,null,m_CurrentTransform,m_CurrentClip));
      m_Page.addImage(pdfimg);
      return false;
   }

   public boolean drawImage(Image img, AffineTransform xform, ImageObserver observer)
   {
      // The transform is swapped out just for the nested call and put back after it. Concatenating
      // means xform maps image space into user space before the current transform maps on to
      // device space.
      AffineTransform current=m_CurrentTransform;
      AffineTransform concat=new AffineTransform(m_CurrentTransform);
      concat.concatenate(xform);
	  m_CurrentTransform=concat;
	  boolean rc=drawImage(img,0,0,observer);
	  m_CurrentTransform=current;
	  return rc;
   }

   public void drawLine(int x1, int y1, int x2, int y2)
   {
      Shape s=new Line2D.Double(x1,y1,x2,y2);  
      draw(s);
   }

   public void drawOval(int x, int y, int width, int height)
   {
      draw(new Arc2D.Double(x,y,width,height,0,360,Arc2D.OPEN));
   }

   public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints)
   {
      draw(new Polygon(xPoints,yPoints,nPoints));
   }

   public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints)
   {
      // n points give n-1 separate line segments; for nPoints=3 the segments run 0 to 1 and 1 to
      // 2. Fewer than two points draw nothing, and the path is not closed.
      for (int i=0;i<nPoints-1;i++)
      {
         drawLine(xPoints[i],yPoints[i],xPoints[i+1],yPoints[i+1]);
      }
   }

   public void drawRenderableImage(RenderableImage img, AffineTransform xform)
   {
	   // The image is drawn at identity into a buffer of its rounded-down size and then placed
	   // through xform.
	   BufferedImage bi=new BufferedImage((int)img.getWidth(),(int)img.getHeight(),BufferedImage.TYPE_4BYTE_ABGR);
	   // The renderable image is painted into the buffer at identity, and only afterwards placed
	   // on the page through xform.
	   Graphics2D gbi=(Graphics2D)(bi.createGraphics());
	   gbi.drawRenderableImage(img,new AffineTransform());
	   drawImage(bi,xform,null);
   }

   public void drawRenderedImage(RenderedImage img, AffineTransform xform)
   {
	   // The rendered image is copied at identity into an ARGB buffer of the same pixel size and
	   // then drawn through xform like any other image.
	   BufferedImage bi=new BufferedImage(img.getWidth(),img.getHeight(),BufferedImage.TYPE_4BYTE_ABGR);
	   Graphics2D gbi=(Graphics2D)(bi.createGraphics());
	   gbi.drawRenderedImage(img,new AffineTransform());
	   drawImage(bi,xform,null);
   }

   public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
   {
      // arcWidth and arcHeight are the full diameters of the corner arcs, as RoundRectangle2D
      // takes them.
      draw(new RoundRectangle2D.Double(x,y,width,height,arcWidth,arcHeight));
   }

   public void drawString(String str, float x, float y)
   {
	   // The point size is the integer size of the AWT font, while the glyphs come from the
	   // matching PDF font chosen in setFont or setPage.
	   m_Page.addStreamElement(new PDFString(x,y,str,m_CurrentPDFFont,m_CurrentFont.getSize(),m_Color,m_CurrentTransform,m_CurrentClip));
   }

   public void drawString(String s, int x, int y)
   {
      // Integer coordinates are widened to float and handled by the float overload.
      drawString(s,(float)x,(float)y);
   }

   public void drawString(AttributedCharacterIterator iterator, float x, float y)
   {
	   	  // All characters are first gathered into one string whose index 0 matches the iterator's
	   	  // begin index; first() then rewinds the iterator for the run loop.
	   	  String chars=new String();	   
	      char c = iterator.first();
	      while (c != CharacterIterator.DONE)
	      {
	         chars=chars+c;
	         c = iterator.next();
	      }
	      iterator.first();

	      PDFFont pf=m_CurrentPDFFont; 
	      Font f=m_CurrentFont;
	      int fs=f.getSize();
	      // Runs are split wherever any of these five attributes changes value, so each run gets
	      // one font and size.
	      HashSet set=new HashSet();
	      set.add(TextAttribute.FONT);
	      set.add(TextAttribute.SIZE); 
	      set.add(TextAttribute.WEIGHT); 
	      set.add(TextAttribute.POSTURE); 
	      set.add(TextAttribute.FAMILY); 

	      // The list carries the start point; each part below sits at 0,0 inside it, relative to
	      // the part before.
	      PDFStringList sl=new PDFStringList(x,y,m_Color,m_CurrentTransform,m_CurrentClip);
	      do
	      {
	         // Run bounds are absolute iterator indices, which is why the substring below
	         // subtracts the begin index. With begin index 5 and a run from 5 to 8, the text taken
	         // is chars.substring(0,3).
	         int run_start=iterator.getRunStart(set);
	         int run_limit=iterator.getRunLimit(set);
	         // An explicit FONT attribute wins; its size and PDF font are used and the other four
	         // attributes are not read.
	         if (iterator.getAttribute(TextAttribute.FONT)!=null)
	         {
	            f=(Font)(iterator.getAttribute(TextAttribute.FONT));
	            fs=f.getSize();	            
	    	    pf=m_FontManager.useFont(f);
	            m_Page.addFont(pf);
	         }
	         else
	         {
		        // Without FONT, the run starts from the default font and the attributes below are
		        // applied to it one by one.
		        f=m_DefaultFont;
		        fs=m_DefaultFont.getSize();
	            if (iterator.getAttribute(TextAttribute.FAMILY)!=null)
	            {
	            	String fontFamilyName=(String)(iterator.getAttribute(TextAttribute.FAMILY));
	            	f=new Font(fontFamilyName,m_DefaultFont.getStyle(),m_DefaultFont.getSize());	            	
	            }
	            if (iterator.getAttribute(TextAttribute.SIZE)!=null)
	            {
	            	// The float size is truncated, so 10.5 becomes 10.
	            	fs=((Float)(iterator.getAttribute(TextAttribute.SIZE))).intValue();
	            }
	            if (iterator.getAttribute(TextAttribute.WEIGHT)!=null)
	            {
	               Float weight=(Float)iterator.getAttribute(TextAttribute.WEIGHT);
	               // Only these five weights count as bold; a bold weight replaces f with a bold
	               // default font.
	               if (TextAttribute.WEIGHT_BOLD.equals(weight) ||
	                   TextAttribute.WEIGHT_DEMIBOLD.equals(weight) ||
	                   TextAttribute.WEIGHT_EXTRABOLD.equals(weight) ||
	                   TextAttribute.WEIGHT_HEAVY.equals(weight) ||
	                   TextAttribute.WEIGHT_ULTRABOLD.equals(weight))
	               {
		              f=m_DefaultFont.deriveFont(Font.BOLD);
	               }
	            }
	            if (iterator.getAttribute(TextAttribute.POSTURE)!=null)
	            {
	               // Only oblique posture selects italic; it also derives from the default font
	               // and so replaces any f chosen above.
	               if (TextAttribute.POSTURE_OBLIQUE.equals(iterator.getAttribute(TextAttribute.POSTURE)))
	               {
		              f=m_DefaultFont.deriveFont(Font.ITALIC);
	               }
	            }
    	        pf=m_FontManager.useFont(f);
                m_Page.addFont(pf);
	         }
	         // Moving to the run limit advances the loop; the do-while means an empty iterator
	         // still yields one empty string.
	         iterator.setIndex(run_limit);
	         PDFString s=new PDFString(0,0,chars.substring(run_start-iterator.getBeginIndex(),run_limit-iterator.getBeginIndex()),pf,fs,m_Color,m_CurrentTransform,m_CurrentClip);
	         sl.addString(s);
	      }
	      while (iterator.getIndex()<iterator.getEndIndex());
	      // The whole list goes on the page as one element after all runs are built.
	      m_Page.addStreamElement(sl);
   }

   public void drawString(AttributedCharacterIterator iterator, int x, int y)
   {
      drawString(iterator,(float)x,(float)y);
   }

   public void fill(Shape s)
   {
	   // Filled with the current color only; the stroke is not used.
	   m_Page.addStreamElement(new PDFShape(s,m_CurrentTransform,m_Color,true,m_CurrentClip));   
   }

   public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
   {
      // PIE closes the arc through the center so the fill covers a wedge.
      Arc2D.Double s=new Arc2D.Double(x,y,width,height,startAngle,arcAngle,Arc2D.PIE);
	  m_Page.addStreamElement(new PDFShape(s,m_CurrentTransform,m_Color,true,m_CurrentClip));   
   }

   public void fillOval(int x, int y, int width, int height)
   {
      Arc2D.Double s=new Arc2D.Double(x,y,width,height,0,360,Arc2D.OPEN);
      m_Page.addStreamElement(new PDFShape(s,m_CurrentTransform,m_Color,true,m_CurrentClip));   
   }

   public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints)
   {
      // The polygon closes itself from the last point back to the first.
      Polygon s=new Polygon(xPoints,yPoints,nPoints);
	  m_Page.addStreamElement(new PDFShape(s,m_CurrentTransform,m_Color,true,m_CurrentClip));   
   }

   public void fillRect(int x, int y, int width, int height)
   {
      Rectangle2D.Double s=new Rectangle2D.Double(x,y,width,height);
	  m_Page.addStreamElement(new PDFShape(s,m_CurrentTransform,m_Color,true,m_CurrentClip));   
   }

   public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
   {
      RoundRectangle2D.Double s=new RoundRectangle2D.Double(x,y,width,height,arcWidth,arcHeight);
      m_Page.addStreamElement(new PDFShape(s,m_CurrentTransform,m_Color,true,m_CurrentClip));   
   }

   /** 
    * The finalize method releases the font metrics helper image.
    */
   public void finalize()
   {
	  m_FMHack=null;
   }

   public Color getBackground()
   {
      // Returned as set; setPaint blends translucent colors against it.
      return m_BgndColor;
   }

   public Shape getClip()
   {
	   try
	   {
	      // The stored clip is in device space, so it is mapped back through the inverse of the
	      // current transform to give the user-space clip that setClip takes.
	      return m_CurrentClip.createTransformedArea(m_CurrentTransform.createInverse());
	   }
	   catch (NoninvertibleTransformException e)
	   {
		   throw new RuntimeException("Error");
	   }
   }

   public Rectangle getClipBounds()
   {
      // Integer bounds of the user-space clip, so this inherits the exception from getClip.
      return getClip().getBounds();
   }

   public Color getColor()
   {
      return m_Color;
   }

   public Composite getComposite()
   {
      return m_Composite;
   }

   public GraphicsConfiguration getDeviceConfiguration()
   {
     // The screen's configuration, not one for the PDF page; in a headless environment the default
     // screen device lookup throws.
     return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
   }

   public Font getFont()
   {
      return m_CurrentFont;
   }

   public FontMetrics getFontMetrics(Font f)
   {
      // Metrics come from a fresh Graphics of the 1x1 image on each call.
      return m_FMHack.getGraphics().getFontMetrics(f);
   }
   
   public FontRenderContext getFontRenderContext()
   {
      return m_FontRenderContext;
   }

   public Paint getPaint()
   {
      // Only a color is ever stored, so after a gradient this returns the color it was reduced to.
      return m_Color;
   }

   public PrintJob getPrintJob()
   {
      return m_PrintJob;
   }

   public Object getRenderingHint(RenderingHints.Key hintKey)
   {
	   return m_RenderingHints.get(hintKey);
   }

   public RenderingHints getRenderingHints()
   {
      // The live hints object, so changes made by the caller affect this context.
      return m_RenderingHints;
   }

   public Stroke getStroke()
   {
      return m_Stroke;
   }

   public AffineTransform getTransform()
   {
      // A copy: rotate, scale and the other transform calls change the current one in place.
      return new AffineTransform(m_CurrentTransform);
   }

   public boolean hit(Rectangle rect, Shape s, boolean onStroke)
   {
	   // The shape and rectangle are compared in the coordinates given; neither the transform nor
	   // onStroke is consulted.
	   return s.intersects(new Rectangle2D.Double(rect.getX(),rect.getY(),rect.getWidth(),rect.getHeight()));
   }

   public void rotate(double theta)
   {
      // Concatenating applies the rotation to user coordinates before the existing transform.
      AffineTransform at=new AffineTransform();
	  at.setToRotation(theta);
	  m_CurrentTransform.concatenate(at);
   }

   public void rotate(double theta, double x, double y)
   {
      AffineTransform at=new AffineTransform();
      // Rotates about x,y instead of the origin.
      at.setToRotation(theta,x,y);
      m_CurrentTransform.concatenate(at);
   }

   public void scale(double sx, double sy)
   {
      AffineTransform at=new AffineTransform();
      // In place; a scale of zero on either axis leaves the transform without an inverse, which
      // getClip cannot handle.
      at.setToScale(sx,sy);
      m_CurrentTransform.concatenate(at);
   }

   public void setBackground(Color color)
   {
      m_BgndColor=color;   
   }

   public void setClip(int x, int y, int width, int height)
   {
	   // must always combine the graphics clip with tranform ...
      m_CurrentClip=new Area(new Rectangle2D.Double(x,y,width,height)).createTransformedArea(m_CurrentTransform);
   }

   public void setClip(Shape clip)
   {
	   // must always combine the graphics clip with tranform ...
	  // A null clip is cleared to the one setPage starts the page with.
	  m_CurrentClip=clip==null ? imageableArea(m_Page) : new Area(clip).createTransformedArea(m_CurrentTransform);
   }

   /** The paper's imageable area, in page coordinates, before the page matrix is applied. */
   private static Area imageableArea(PDFPage page)
   {
      // The page format must already be attached to the page, since the paper is read from it.
      Paper paper=page.getPageFormat().getPaper();
      return new Area(new Rectangle2D.Double(paper.getImageableX(),paper.getImageableY(),paper.getImageableWidth(),paper.getImageableHeight()));
   }

   public void setColor(Color c)
   {
      // Stored without alpha blending; only setPaint blends translucent colors.
      m_Color=c;
   }

   public void setComposite(Composite comp)
   {
      // Stored and returned, but no drawing call reads it.
      m_Composite=comp;
   }

   public void setFont(Font font)
   {
      // Needs a current page because the matching PDF font is registered on it.
      m_CurrentFont=font;
      m_CurrentPDFFont=m_FontManager.useFont(font);
      m_Page.addFont(m_CurrentPDFFont);
   }

   public void setPage(PDFPage page)
   {
      // Every piece of state is reset, so settings made for an earlier page do not carry over.
      m_CurrentFont=m_DefaultFont;
      m_CurrentPDFFont=m_FontManager.getDefaultFont();
      m_Page=page;
      m_Page.addFont(m_CurrentPDFFont);
      m_Color=Color.black;
      m_BgndColor=Color.white;
      // A new page starts clipped to the paper's imageable area.
      m_CurrentClip=imageableArea(page);
      // The page format's matrix becomes the starting transform, so user coordinates are mapped
      // through it from here on.
      m_CurrentTransform=new AffineTransform(page.getPageFormat().getMatrix());
	  m_FontRenderContext=new FontRenderContext(null, true, true);
      m_Stroke=m_BasicStroke;
      m_Composite=AlphaComposite.SrcOver;
      m_RenderingHints=new RenderingHints(null);
   }

   public void setPaint(Paint paint)
   {
	  // Convert paints to plain colors
	  // Special case: Gradient Paint
	  // Special case: Alpha Paint
      if (paint instanceof GradientPaint)
      {
    	  // A gradient is reduced to one color between its two end colors with a weight of 0.5;
    	  // that color then goes through the Color branch below.
    	  GradientPaint gp=(GradientPaint)(paint);
    	  paint=Tools.Paints.middleColorWithAlpha(gp.getColor1(),gp.getColor2(),0.5f);
      }
      if (paint instanceof Color)
      {
    	  Color c=(Color)(paint);
    	  if (Tools.Paints.hasAlpha(c))
    	  {
    		  // Translucent colors are mixed with the background using alpha/255 as the weight;
    		  // alpha 128 gives about 0.502. Paints that are neither gradients nor colors leave
    		  // the current color unchanged.
    		  c=Tools.Paints.middleColorWithAlpha(m_BgndColor,Tools.Paints.stripAlpha(c),(float)c.getAlpha()/(float)255);
    	  }
    	  m_Color=c;
      }
   }

   /** 
    * Not supported; does nothing.
    */
   public void setPaintMode()
   {
   }
   
   public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue)
   {
      // Stored for getRenderingHint only; no drawing call reads the hints.
      m_RenderingHints.put(hintKey,hintValue);
   }
 
   public void setRenderingHints(java.util.Map hints)
   {
      // Replaces all hints instead of merging them.
      m_RenderingHints.clear();
      m_RenderingHints.putAll(hints);
   }

   public void setStroke(Stroke s)
   {
      if (s==null)
      {
         // Null falls back to the shared basic stroke, which sends draw down its plain outline
         // path.
         m_Stroke=m_BasicStroke;
      }
      else
      {
         m_Stroke=s;      
      }
   }

   public void setTransform(AffineTransform Tx)
   {
      // A copy, so later rotate or translate calls leave the caller's object unchanged.
      m_CurrentTransform=new AffineTransform(Tx);
   }
 
   /** 
    * Not supported; does nothing.
    */
   public void setXORMode(Color c1)
   {
   }

   public void shear(double shx, double shy)
   {
	   AffineTransform at=new AffineTransform();
	   // Concatenated in place like the other transform methods.
	   at.setToShear(shx,shy);
	   m_CurrentTransform.concatenate(at);   
   }

   private Shape strokeShape(Shape s)
   {
       // Returns the stroked outline when a stroke is set, otherwise the shape unchanged.
       if (m_Stroke!=null)
       {
      	   s=m_Stroke.createStrokedShape(s);
       }
       return s;
   }
   
   public void transform(AffineTransform Tx)
   {
      // Tx is applied to user coordinates before the existing transform.
      m_CurrentTransform.concatenate(Tx);
   }

   public void translate(double tx, double ty)
   {
      // The matrix 1,0,0,1,tx,ty is a pure translation.
      AffineTransform at=new AffineTransform(1,0,0,1,tx,ty);
      m_CurrentTransform.concatenate(at);
   }

   public void translate(int x, int y)
   {
	   // Widened to double and handled by the double overload.
	   translate((double)x,(double)y);
   }

}

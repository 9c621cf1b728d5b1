/*
 * Checks QualityPainter, which marks a graph object whose value quality is not good:
 * processIfIsVisible records the quality and icon place for an object and reports the outcome in
 * the parent's visible and overlayTooltip variables, while processPaintOverlay later paints a
 * tint, a border and a corner icon over the object. Each test paints into an image the same size
 * as the object and reads single pixels.
 */
package com.valmedex.JSupRtLib;

import static org.junit.jupiter.api.Assertions.*;

import com.valmedex.JSup.Graph;
import com.valmedex.JSupPublic.JSupInterface.ValueQuality.Q;
import com.valmedex.JSupPublic.JSupInterface.ValueQuality.VQConstant;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.SwingConstants;

import org.junit.jupiter.api.Test;

public class QualityPainterTest
{
	/**
	 * The parent whose string variables the painter updates for each child.
	 */
	static final Graph.GObj group=new Graph.GObj("gruppo",new Rectangle(50,50,200,100),null);

	static Graph.GObj value(String name)
	{
		// Every value object is 100x40, the same size as the image paint builds, so pixel
		// positions map one to one.
		return new Graph.GObj(name,new Rectangle(20,30,100,40),group);
	}

	/** the overlay painted over a white image of the object's size */
	static BufferedImage paint(Graph.GObj obj) throws Exception
	{
		BufferedImage img=new BufferedImage(100,40,BufferedImage.TYPE_INT_RGB);
		Graphics2D g=img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0,0,100,40);
		QualityPainter.processPaintOverlay(g,obj);
		g.dispose();
		return img;
	}

	static Color at(BufferedImage img,int x,int y) {return new Color(img.getRGB(x,y));}

	@Test
	public void badQualityTintsTheObjectRedAndTellsTheParent() throws Exception
	{
		Graph.GObj v=value("v1");
		// With -1 for both icon places and one good and one TIMEOUT quality, the call returns true
		// and tells the parent to show the TIMEOUT description.
		assertTrue(QualityPainter.processIfIsVisible(v,-1,-1,new VQConstant(Q.GOOD),new VQConstant(Q.TIMEOUT)));
		assertEquals("true",group.getGraphObjStringVar("visible"));
		assertEquals(Q.TIMEOUT.localDescription(),group.getGraphObjStringVar("overlayTooltip"));
		BufferedImage img=paint(v);
		// Inside, white becomes the tint (255,127,127); the red border sits on the outer columns 0
		// and 99.
		assertEquals(new Color(255,127,127),at(img,60,20),"tint");
		assertEquals(Color.red,at(img,0,20),"border");
		assertEquals(Color.red,at(img,99,20),"border");
		// The icon's lighter pixels near (22,4) show that -1 places it at the top left.
		Color corner=at(img,22,4);
		assertTrue(corner.getGreen()>127 && corner.getRed()==255,"corner at the top left: "+corner);
		assertEquals(new Color(255,127,127),at(img,95,35));
		// A good result returns false, clears the parent's visible flag and leaves a yellow border
		// with no tint.
		assertFalse(QualityPainter.processIfIsVisible(v,-1,-1,Q.TIMEOUT.vqIf(false)));
		assertEquals("false",group.getGraphObjStringVar("visible"));
		assertEquals(Q.GOOD,QualityPainter.getQualityPainter(v).getQuality());
		assertEquals(Color.yellow,at(paint(v),0,20));
		assertEquals(Color.white,at(paint(v),60,20));
	}

	@Test
	public void iconPlaceIsChosenOnTheFirstCallOnly() throws Exception
	{
		Graph.GObj v=value("v2");
		// The first call fixes the icon at the bottom right; the second call's LEFT and TOP are
		// ignored.
		assertTrue(QualityPainter.processIfIsVisible(v,SwingConstants.RIGHT,SwingConstants.BOTTOM,new VQConstant(Q.COMM_FAILURE)));
		QualityPainter.processIfIsVisible(v,SwingConstants.LEFT,SwingConstants.TOP,new VQConstant(Q.COMM_FAILURE));
		BufferedImage img=paint(v);
		assertEquals(new Color(255,127,127),at(img,4,4));
		Color corner=at(img,75,36);
		assertTrue(corner.getGreen()>127,"corner at the bottom right: "+corner);
		// The hidden flag is static, so it is reset in finally to keep it from affecting other
		// tests.
		QualityPainter.setQualityOverlayHidden(true);
		try {assertEquals(Color.white,at(paint(v),60,20));}
		finally {QualityPainter.setQualityOverlayHidden(false);}
	}

	@Test
	public void aPainterWithoutQualityPaintsNothing() throws Exception
	{
		BufferedImage img=new BufferedImage(100,40,BufferedImage.TYPE_INT_RGB);
		Graphics2D g=img.createGraphics();
		// The image is not filled first, so the black read back is its starting colour, left
		// untouched by a painter that has no quality.
		new QualityPainter().paintQuality(g,value("v5"));
		g.dispose();
		assertEquals(Color.black,at(img,60,20));
	}

	@Test
	public void pendingWriteGetsOnlyADashedOutline() throws Exception
	{
		Graph.GObj v=value("v3");
		// WRITE_PENDING returns true but paints no tint: only a dashed outline, yellow at (0,0)
		// and black at (1,1).
		assertTrue(QualityPainter.processIfIsVisible(v,-1,-1,new VQConstant(Q.WRITE_PENDING)));
		BufferedImage img=paint(v);
		assertEquals(Color.white,at(img,60,20));
		assertEquals(Color.yellow,at(img,0,0));
		assertEquals(Color.black,at(img,1,1));
		// never processed: nothing to paint; without a parent only the result is given
		assertEquals(Color.white,at(paint(value("v4")),0,0));
		// Without a parent there is no variable to set, yet the call still returns true for
		// CANT_WRITE.
		assertTrue(QualityPainter.processIfIsVisible(new Graph.GObj("solo",new Rectangle(0,0,10,10),null),0,0,new VQConstant(Q.CANT_WRITE)));
	}
}

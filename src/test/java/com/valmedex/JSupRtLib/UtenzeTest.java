/*
 * Checks where Utenze.autoManCtrl opens the shared "AutoMan" window beside a clicked item. It also
 * checks the Utenze bit tests on status words and the item tip text. autoManCtrl is expected to
 * link the registered "AutoManTag" to the status tag, make the window visible and give it a title
 * and an icon. The window, the tag and a 1280x1024 "Main" window are added to Domain.shared once,
 * before the tests.
 */
package com.valmedex.JSupRtLib;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.valmedex.JSup.Domain;
import com.valmedex.JSup.Graph;
import com.valmedex.JSup.Tag;
import com.valmedex.JSupPublic.JSupInterface.TagTypes;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.SwingConstants;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class UtenzeTest
{
	static final Graph.GWindow autoMan=new Graph.GWindow("AutoMan",new Rectangle(0,0,Utenze.AutoManWindow_width,Utenze.AutoManWindow_height));
	static final Tag autoManTag=new Tag("AutoManTag",TagTypes.INT);
	static final Graph.GWindow main=new Graph.GWindow("Main",new Rectangle(0,0,1280,1024));

	@BeforeAll
	static void host()
	{
		Domain.shared.addWindow(autoMan);
		Domain.shared.addWindow(main);
		Domain.shared.addTag(autoManTag);
	}

	/**
	 * Places the item inside a 2000x2000 panel on main and calls autoManCtrl with both offsets
	 * zero. Returns the reference point the window got.
	 */
	static Point showFor(Tag status,Rectangle objBounds) throws Exception
	{
		Utenze.autoManCtrl(status,0,0,new Graph.GObj("item",objBounds,new Graph.GObj("panel",new Rectangle(0,0,2000,2000),main)),main);
		assertSame(status,autoManTag.getLinkedTag());
		assertTrue(autoMan.isVisible());
		assertEquals("Prova da libreria",autoMan.getTitle());
		assertNotNull(autoMan.getIcon());
		return autoMan.getReference();
	}

	@Test
	public void autoManWindowOpensBesideTheItemInsideTheScreen() throws Exception
	{
		Rectangle screen=Utenze.screenBounds;
		// Skipped when the screen is under 400 pixels in either direction, as with no display.
		assumeTrue(screen.width>=400 && screen.height>=400,"needs a display");
		// x is the item's right edge 140 plus 10, which is 150; LEFT alignment puts the window's
		// left side there.
		assertEquals(new Point(150,141),showFor(new Tag("K01_ST",TagTypes.INT),new Rectangle(100,100,40,20)));
		assertEquals(SwingConstants.LEFT,autoMan.getHAlignment());
		// too close to the right edge: on the left of the item; too low: raised into the screen
		Tag k02=new Tag("K02_ST",TagTypes.INT);
		// The item's left edge is screen.width-60, and 10 to its left gives screen.width-70 with
		// RIGHT alignment. y is pulled up to screen.height-141 to stay on screen.
		assertEquals(new Point(screen.width-70,screen.height-141),showFor(k02,new Rectangle(screen.width-60,screen.height-10,40,20)));
		assertEquals(SwingConstants.RIGHT,autoMan.getHAlignment());
	}

	@Test
	public void statusWordBitsAndTip() throws Exception
	{
		assertTrue(Utenze.isOn(0x4092));
		assertFalse(Utenze.isOn(1));
		assertTrue(Utenze.isManual(0x80));
		assertTrue(Utenze.isThermalFault(0x10) && Utenze.isInverterFault(0x20) && Utenze.isSectionFault(0x40));
		assertTrue(Utenze.isMovementFault(0x100) && Utenze.isOverloadFault(0x200) && Utenze.isPositionFault(0x400));
		assertFalse(Utenze.isManual(0x7F));
		assertEquals(3,Utenze.getItemForceStatus(0xC000));
		Tag t=new Tag("P1",TagTypes.INT);
		t.setDescription("Pompa");
		assertEquals("Pompa",Utenze.getItemTip(t));
		// A trendDesc property takes the place of the description.
		t.getProperties().setProperty("trendDesc","Pump 1");
		assertEquals("Pump 1",Utenze.getItemTip(t));
	}
}

/*
 * Covers UtenzeV2, which reads an item from a STRUCT status tag shaped like the PLC's one. The
 * tests check the item's number from a %MW address, its state text and type, pump and valve tips,
 * status colours, bargraph alarm descriptions and colours, and animation positions. Application
 * properties set once before the tests give the first item address and the suffix list. Three
 * paint templates on Domain.shared supply the colours for the "?", "off" and "on" states. The
 * AutoMan window is shared, so instances opened by one call are still counted in the next.
 */
package com.valmedex.JSupRtLib;

import static org.junit.jupiter.api.Assertions.*;

import com.valmedex.JSup.Domain;
import com.valmedex.JSup.GSecurity;
import com.valmedex.JSup.Graph;
import com.valmedex.JSup.Main;
import com.valmedex.JSup.Tag;
import com.valmedex.JSupPublic.JSupInterface.JException;
import com.valmedex.JSupPublic.JSupInterface.TagTypes;
import com.valmedex.JSupPublic.JSupInterface.ValueQuality.Q;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Locale;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class UtenzeV2Test
{
	static final Graph.GWindow autoMan=new Graph.GWindow("AutoMan",new Rectangle(0,0,UtenzeV2.AutoManWindow_width,UtenzeV2.AutoManWindow_height));
	static final Graph.GWindow main=new Graph.GWindow("Main",new Rectangle(0,0,1280,1024));

	@BeforeAll
	static void host()
	{
		Locale.setDefault(Locale.US);
		// Entries carry spaces around the commas. "K01_st_r" still gives "K01" in the window title
		// below, and "PO2_pozzo_PV" is still found in the alarm test.
		Main.setApplicationProperty("UtenzeV2.itemFirstAddress","100");
		Main.setApplicationProperty("UtenzeV2.itemNameTrailings","_st_r , _r,_PV");
		Domain.shared.addWindow(autoMan);
		Domain.shared.addPaintTemplate("Stato utenza ?",Color.gray);
		Domain.shared.addPaintTemplate("Stato utenza off",Color.red);
		Domain.shared.addPaintTemplate("Stato utenza on",Color.green);
	}

	/** an item status tag as the PLC's struct: stato, commands, manual and forcing flags */
	static Tag item(String name,int stato,String... hooks) throws Exception
	{
		// Only stato carries a value. The BOOL members start unwritten and are set by the tests
		// that need them.
		Tag t=new Tag(name,TagTypes.STRUCT);
		t.addMember("stato",TagTypes.INT).write(stato,Q.GOOD);
		for (String m:new String[]{"comando","comando_ind","manuale","forzatura_on","forzatura_off"})
			t.addMember(m,TagTypes.BOOL);
		// Each hook is an IO address string attached to the tag, which utNumeroUtenza reads.
		for (String h:hooks) t.addIOHookItem(h);
		return t;
	}

	@Test
	public void itemNumberFromTheStatusWordAddress() throws Exception
	{
		assertEquals(100,UtenzeV2.INDIRIZZO_PRIMA_UTENZA);
		// 105 - 100 + 1 = 6.
		assertEquals(6,UtenzeV2.utNumeroUtenza(item("K01_st_r",1,"%MW105")));
		// The %IX hook is skipped, and the lower-case %mw100 still counts: 100 - 100 + 1 = 1.
		assertEquals(1,UtenzeV2.utNumeroUtenza(item("K02_st_r",1,"%IX3.1","%mw100")));
		// An address below the first one, one that doesn't parse, no hook and a null tag all give
		// 0.
		assertEquals(0,UtenzeV2.utNumeroUtenza(item("K03_st_r",1,"%MW99")));
		assertEquals(0,UtenzeV2.utNumeroUtenza(item("K04_st_r",1,"%MWx1")));
		assertEquals(0,UtenzeV2.utNumeroUtenza(item("K05_st_r",1)));
		assertEquals(0,UtenzeV2.utNumeroUtenza(null));
	}

	@Test
	public void autoManOpensOneInstancePerItem() throws Exception
	{
		Tag k01=item("K01_st_r",2);
		Graph.GObj obj=new Graph.GObj("k01",new Rectangle(100,100,40,20),main);
		UtenzeV2.utAutoManCtrl(k01,0,0,obj,main);
		assertEquals(1,autoMan.getDisplayedInstances().length);
		Graph.GWindow instance=(Graph.GWindow)autoMan.getDisplayedInstances()[0];
		// The opened instance carries the item tag as its window parameter.
		assertSame(k01,instance.getWindowParameter());
		assertEquals("Controllo manuale utenza K01",instance.getTitle());
		assertEquals(SwingConstants.CENTER,instance.getVAlignment());
		if (!GraphicsEnvironment.isHeadless())
		{
			// x = 100 + 40 + 10 = 150 with LEFT alignment; this is checked only when a display
			// exists.
			assertEquals(new Point(150,152),instance.getReference());
			assertEquals(SwingConstants.LEFT,instance.getHAlignment());
		}
		// the AutoMan window links its AutoManStTag_<n> to the item it shows
		Tag st1=new Tag("AutoManStTag_1",TagTypes.INT);
		st1.linkTo(k01);
		Domain.shared.addTag(st1);
		// A second call for an item that AutoManStTag_1 already links to opens no new instance.
		UtenzeV2.utAutoManCtrl(k01,0,0,obj,main);
		assertEquals(1,autoMan.getDisplayedInstances().length);
		// an item with its own security group opens only for its users
		GSecurity.Group shiftLeaders=new GSecurity.Group("Capiturno",null);
		Domain.shared.addSecurityGroup(shiftLeaders);
		Domain.shared.addUser("ann","pw");
		Domain.shared.addUser("bob","pw",shiftLeaders);
		Tag k02=item("K02_st_r",1);
		// automan.secGroup names the only group whose users may open this item.
		k02.getProperties().setProperty("automan.secGroup","Capiturno");
		Domain.shared.setCurrentUser("ann");
		// ann belongs to no group, so the count stays at 1; bob, in Capiturno, gets a second
		// instance.
		onEventThread(() -> UtenzeV2.utAutoManCtrl(k02,0,0,obj,main));
		assertEquals(1,autoMan.getDisplayedInstances().length);
		Domain.shared.setCurrentUser("bob");
		onEventThread(() -> UtenzeV2.utAutoManCtrl(k02,0,0,obj,main));
		assertEquals(2,autoMan.getDisplayedInstances().length);
	}

	/**
	 * Lets a call that throws the checked JException be passed to onEventThread.
	 */
	interface Call {void run() throws JException;}

	/**
	 * Runs c on the Swing event thread and waits for it to finish. A JException thrown there is
	 * kept in the one-slot array, since the lambda can't assign a local. It is then rethrown on
	 * the test thread.
	 */
	static void onEventThread(Call c) throws Exception
	{
		JException[] e=new JException[1];
		SwingUtilities.invokeAndWait(() -> {try {c.run();} catch (JException x) {e[0]=x;}});
		if (e[0]!=null) throw e[0];
	}

	@Test
	public void statesAndTips() throws Exception
	{
		Tag p=item("P07_st_r",2);
		p.getProperties().setProperty("autoMan-on"," In marcia ");
		p.getProperties().setProperty("autoMan-type","3");
		// The autoMan-on text for state 2 is trimmed of its spaces.
		assertEquals("In marcia",UtenzeV2.utStato(p));
		assertEquals(3,UtenzeV2.utType(p));
		// Without autoMan-type, the type is 20.
		assertEquals(20,UtenzeV2.utType(item("X",1)));
		// With no text property, a state shows as its number in angle brackets; 0 gives "unknow"
		// and 9 gives "invalid<9>".
		assertEquals("<1>",UtenzeV2.utStato(item("X",1)));
		assertEquals("unknow",UtenzeV2.utStato(item("X",0)));
		assertEquals("invalid<9>",UtenzeV2.utStato(item("X",9)));
		assertTrue(UtenzeV2.ut(p));
		assertFalse(UtenzeV2.utInd(p));
		assertTrue(UtenzeV2.utInd(item("X",7)));
		Tag plain=new Tag("Y",TagTypes.INT);
		plain.write(6,Q.GOOD);
		// A plain INT tag is read as the status word itself.
		assertTrue(UtenzeV2.ut(plain));
		// With manuale and comando unset, the tip says the pump is not commanded and ends with the
		// click hint.
		assertEquals("<html> La pompa P07 è in marcia (<b>non è comandata</b> dal PLC)<br>Click per aprire il controllo manuale dell'utenza",UtenzeV2.utPompaTip(p));
		((Tag)p.getTagMember("manuale")).write(true);
		((Tag)p.getTagMember("comando")).write(true);
		assertEquals("<html>La pompa P07 è in marcia (<b>è comandata</b> dal PLC)<br/><b>L'utenza è in manuale</b><br>Click per aprire il controllo manuale dell'utenza",UtenzeV2.utPompaTip(p));
		// autoMan-disabled drops the click hint from the tip.
		p.getProperties().setProperty("autoMan-disabled","1");
		assertTrue(UtenzeV2.utPompaTip(p).endsWith("(<b>è comandata</b> dal PLC)<br/><b>L'utenza è in manuale</b>"));
		Tag v=item("V3_st_r",1);
		v.getProperties().setProperty("valvolaBistabile","true");
		((Tag)v.getTagMember("comando_ind")).write(true);
		// For a bistable valve, comando_ind set makes the tip say the valve is commanded closed.
		assertEquals("<html>La valvola V3 è <b>comandata chiusa</b> dal PLC<br>Click per aprire il controllo manuale dell'utenza",UtenzeV2.utValvolaCmdTip(v));
	}

	@Test
	public void analogColoursAndBargraphAlarms() throws Exception
	{
		Tag ana=new Tag("FV1_PV",TagTypes.DOUBLE);
		ana.setMinMax(0,200);
		ana.write(200,Q.GOOD);
		// States 0, 1 and 2 take the colours of the "?", "off" and "on" paint templates.
		assertEquals(Color.gray,UtenzeV2.utAnalogItemStatusColor(item("FV1",0),ana));
		assertEquals(Color.red,UtenzeV2.utAnalogItemStatusColor(item("FV1",1),ana));
		assertEquals(Color.green,UtenzeV2.utAnalogItemStatusColor(item("FV1",2),ana));
		assertEquals(new Color(64,64,64),UtenzeV2.utAnalogItemStatusColorInv(item("FV1",3),ana));
		ana.write(50,Q.GOOD);
		assertEquals(new Color(48,112,48),UtenzeV2.utAnalogItemStatusColor(null,ana));
		assertEquals(Color.pink,UtenzeV2.utAnalogItemStatusColor(item("FV1",5),ana));
		Tag po2=new Tag("PO2_pozzo_PV",TagTypes.DOUBLE);
		po2.getProperties().setProperty("genre","F");
		po2.getProperties().setProperty("typeOfMeasure","pressione");
		po2.getProperties().setProperty("where","lato nord");
		Domain.shared.addTag(po2);
		// "A_PO2_pozzo.HH" finds PO2_pozzo_PV. Genre F picks the feminine word, typeOfMeasure and
		// where fill in the text, and the item name is uppercased with a dash.
		assertEquals("Altissima pressione PO2-POZZO lato nord",UtenzeV2.getDescrizioneAllarmiBargraph(new Tag("A_PO2_pozzo.HH",TagTypes.BOOL)));
		Tag t3=new Tag("T3_r",TagTypes.DOUBLE);
		t3.setTagClass(new Tag.TagClass("Temperatura",null,null,null,null));
		Domain.shared.addTag(t3);
		// A lower-case "a_" prefix works too. The measure comes from the tag class "Temperatura"
		// in lower case, and without a genre the masculine word is used.
		assertEquals("Basso temperatura T3",UtenzeV2.getDescrizioneAllarmiBargraph(new Tag("a_T3.L",TagTypes.BOOL)));
		// A missing T4 tag and an unknown level suffix "M" both throw JException.
		assertThrows(JException.class,() -> UtenzeV2.getDescrizioneAllarmiBargraph(new Tag("A_T4.L",TagTypes.BOOL)));
		assertThrows(JException.class,() -> UtenzeV2.getDescrizioneAllarmiBargraph(new Tag("A_T3.M",TagTypes.BOOL)));
		assertEquals(Color.red,UtenzeV2.getColorePerBargraphSP("LL"));
		assertEquals(Color.yellow,UtenzeV2.getColorePerBargraphSP("H"));
		assertEquals(Color.lightGray,UtenzeV2.getColorePerBargraphSP("SP"));
	}

	@Test
	public void rotationsStepWhileRunningAndFreezeWhenStopped() throws Exception
	{
		Tag c=item("C1_st_r",2);
		int pos=UtenzeV2.utCocleaPos(c);
		// In state 2, the screw position lies in 0..49.
		assertTrue(pos>=0 && pos<50,""+pos);
		((Tag)c.getTagMember("stato")).write(1,Q.GOOD);
		// In state 1, the position stops changing: two reads 120 ms apart match.
		int frozen=UtenzeV2.utCocleaPos(c);
		Thread.sleep(120);
		assertEquals(frozen,UtenzeV2.utCocleaPos(c));
		((Tag)c.getTagMember("stato")).write(3,Q.GOOD);
		pos=UtenzeV2.utCocleaPos(c);
		// In state 3, the position lies in 1..50.
		assertTrue(pos>=1 && pos<=50,""+pos);
		Tag r=item("R1_st_r",2);
		int deg=UtenzeV2.utRotazioneContinua(r);
		// The continuous rotation is an angle in 0..359, and it holds still in state 0.
		assertTrue(deg>=0 && deg<360,""+deg);
		((Tag)r.getTagMember("stato")).write(0,Q.GOOD);
		assertEquals(UtenzeV2.utRotazioneContinua(r),UtenzeV2.utRotazioneContinua(r));
	}
}

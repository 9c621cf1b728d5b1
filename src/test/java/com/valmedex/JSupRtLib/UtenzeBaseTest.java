/*
 * Exercises the static helpers of UtenzeBase that turn plant tags into item names, analog ranges
 * and percentages, formatted values, product colours and security groups. Tags are built locally
 * and filled through their properties. A few lookups go through Domain.shared and through
 * application properties set on Main, which these tests set but never reset. The prefix and suffix
 * lists are static fields, so they are cleared after each test. The US locale fixes the grouping
 * and decimal marks in the expected strings.
 */
package com.valmedex.JSupRtLib;

import static org.junit.jupiter.api.Assertions.*;

import com.valmedex.JSup.AlarmGroup;
import com.valmedex.JSup.Domain;
import com.valmedex.JSup.GSecurity;
import com.valmedex.JSup.Main;
import com.valmedex.JSup.Tag;
import com.valmedex.JSupPublic.JSupInterface.TagTypes;
import com.valmedex.JSupPublic.JSupInterface.ValueQuality.Q;
import com.valmedex.pub.UM;

import java.awt.Color;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class UtenzeBaseTest
{
	@BeforeAll
	static void host()
	{
		Locale.setDefault(Locale.US);
		// The property names read by the helpers begin with this prefix, as the "Impianto." keys
		// set further down show.
		UtenzeBase.PROPPREFIX="Impianto.";	// as a library built on UtenzeBase sets it
	}

	/**
	 * itemNameLeadings and itemNameTrailings are static and would otherwise carry one test's lists
	 * into the next.
	 */
	@AfterEach
	void noLists()
	{
		UtenzeBase.itemNameLeadings=null;
		UtenzeBase.itemNameTrailings=null;
	}

	/**
	 * Builds a DOUBLE tag, sets props as name/value pairs in its properties, then writes v with
	 * GOOD quality. An odd count of props fails on props[i+1].
	 */
	static Tag ana(String name,double v,String... props) throws Exception
	{
		Tag t=new Tag(name,TagTypes.DOUBLE);
		for (int i=0;i<props.length;i+=2) t.getProperties().setProperty(props[i],props[i+1]);
		t.write(v,Q.GOOD);
		return t;
	}

	@Test
	public void itemNamesRangesAndColours() throws Exception
	{
		assertEquals("K01_STATUS",UtenzeBase.getRelatedTagName("K01_OUT","STATUS"));
		// With no lists set, a trailing underscore part of a letter and digits stays in the name.
		assertEquals("K01_X12",UtenzeBase.tagNameLeading("K01_X12"));
		Tag t=ana("K01_OUT",70,"ana.0","20","ana.100","120");
		assertEquals(20f,UtenzeBase.ana0(t));
		assertEquals(120f,UtenzeBase.ana100(t));
		// (70-20)/(120-20)*100 = 50.
		assertEquals(50f,UtenzeBase.anaPercent(t));
		// 50% of 255 is 127.5, rounded to 128.
		assertEquals(128,UtenzeBase.setColorAlpha(Color.RED,50).getAlpha());
		// A percent above 100 stops at the 255 ceiling.
		assertEquals(255,UtenzeBase.setColorAlpha(new Color(0,0,0,200),150).getAlpha());
	}

	@Test
	public void tagNamesWithAndWithoutPrefixAndSuffixLists() throws Exception
	{
		// Only the part after the last underscore goes; the leading underscore stays.
		assertEquals("_K01",UtenzeBase.tagNameLeading("_K01_OUT"));
		assertEquals("K01",UtenzeBase.tagNameLeading("K01"));
		UtenzeBase.itemNameTrailings=new String[]{"_set_r","_r"};
		UtenzeBase.itemNameLeadings=new String[]{"PLC1_"};
		// The suffix "_set_r" is removed whole, leaving "K01".
		assertEquals("K01",UtenzeBase.tagNameLeading("K01_set_r"));
		assertEquals("K01_X12",UtenzeBase.tagNameLeading("K01_X12"));
		assertEquals("K01",UtenzeBase.tagNameTrailing("PLC1_K01"));
		Tag status=new Tag("PLC1_k01_a_r",TagTypes.INT);
		// "PLC1_" and "_r" are stripped, the rest is uppercased and the remaining underscore
		// becomes a dash.
		assertEquals("K01-A",UtenzeBase.itemName(status));
		Tag k02=new Tag("PLC1_k02_r",TagTypes.INT);
		Tag linked=new Tag("Link",TagTypes.INT);
		linked.linkTo(k02);
		// A linked tag is named after the tag it links to.
		assertEquals("K02",UtenzeBase.itemName(linked));
		Main.setApplicationProperty("Impianto.spaceBetweenLettersAndNumber","true");
		assertEquals("K 02",UtenzeBase.itemName(k02));
		// The space goes only between letters and a number, so the dashed name is unchanged.
		assertEquals("K01-A",UtenzeBase.itemName(status));
		k02.getProperties().setProperty("Impianto.item","Pompa 2");
		// An explicit Impianto.item property wins over the name derived from the tag.
		assertEquals("Pompa 2",UtenzeBase.itemName(k02));
		assertNull(UtenzeBase.itemName(null));
		Tag k01status=new Tag("PLC1_k01_a_r_STATUS",TagTypes.INT);
		Domain.shared.addTag(k01status);
		UtenzeBase.itemNameTrailings=null;
		// The related name is the leading part of "PLC1_OUT", which is "PLC1", joined by an
		// underscore to the given suffix; the tag of that name is fetched from Domain.shared.
		assertSame(k01status,UtenzeBase.getRelatedTag(new Tag("PLC1_OUT",TagTypes.INT),"k01_a_r_STATUS"));
	}

	@Test
	public void rangeFallsBackToTheTagClassThenTheLimitsThenZeroToHundred() throws Exception
	{
		// "x" is not a number, so the range falls back to 0..100 and 15 reads as 15%.
		Tag t=ana("T",15,"ana.0","x");
		assertEquals(0f,UtenzeBase.ana0(t));
		assertEquals(100f,UtenzeBase.ana100(t));
		assertEquals(15f,UtenzeBase.anaPercent(t),1e-4f);
		t.setMinMax(10,30);
		// With limits 10..30: (15-10)/(30-10)*100 = 25.
		assertEquals(25f,UtenzeBase.anaPercent(t));
		// The tag class range -10..10 now wins over the limits. Since 15 lies above it, the
		// percentage is capped at 100.
		t.setTagClass(new Tag.TagClass("Livello",-10,10,null,null));
		assertEquals(100f,UtenzeBase.anaPercent(t));
		// -50 lies below -10, so the percentage is capped at 0.
		t.write(-50,Q.GOOD);
		assertEquals(0f,UtenzeBase.anaPercent(t));
		Tag flat=ana("F",5,"ana.0","7","ana.100","7");
		// A zero span of 7..7 is not used; the result 5 matches the value read on a 0..100 scale.
		assertEquals(5f,UtenzeBase.anaPercent(flat));
		// Without ana.step, the step is 2 on the 0..100 span. Once Impianto.desiredManAnaSteps is
		// 10, it becomes 100/10 = 10. An ana.step property overrides either.
		assertEquals(2f,UtenzeBase.autoManAnaStepSize(ana("S",0)));
		assertEquals(0.5f,UtenzeBase.autoManAnaStepSize(ana("S",0,"ana.step","0.5")));
		Main.setApplicationProperty("Impianto.desiredManAnaSteps","10");
		assertEquals(10f,UtenzeBase.autoManAnaStepSize(ana("S",0)));
		// Without a typeOfMeasure property, the tag class name is used in lower case.
		assertEquals("livello",UtenzeBase.getTagTypeOfMeasure(t));
		t.getProperties().setProperty("typeOfMeasure","quota");
		assertEquals("quota",UtenzeBase.getTagTypeOfMeasure(t));
	}

	@Test
	public void valuesAreFormattedByPropertyOrType() throws Exception
	{
		Tag p=ana("P",3.5,"output.format","0.00");
		p.setUM(UM.bar);
		// output.format gives two decimals, and the unit symbol follows after a space.
		assertEquals("3.50 bar",UtenzeBase.formatAnalogTagValueWithUM(p));
		assertEquals("3.50",UtenzeBase.formatAnalogTagValueWithoutUM(p));
		assertEquals("bar",UtenzeBase.tagUMSymbol(p));
		Tag n=new Tag("N",TagTypes.INT);
		n.write(12345,Q.GOOD);
		// An INT tag without a format gets US grouping and no unit text.
		assertEquals("12,345",UtenzeBase.formatAnalogTagValueWithUM(n));
		assertEquals("",UtenzeBase.tagUMSymbol(n));
		assertEquals("1,234.5",UtenzeBase.formatAnalogTagValueWithoutUM(ana("D",1234.5)));
		// A null tag gives "???" rather than an exception.
		assertEquals("???",UtenzeBase.formatAnalogTagValueWithUM(null));
	}

	@Test
	public void productColourGenreAndSecurityGroup() throws Exception
	{
		assertEquals(Color.blue,UtenzeBase.prodottoGetColor(ana("A",0)));
		// #00FF00 at 25% opacity: 25% of 255 is 63.75, rounded to 64.
		assertEquals(new Color(0,255,0,64),UtenzeBase.prodottoGetColor(ana("A",0,"prodotto.colore","#00FF00"),25));
		// Colour text that doesn't parse falls back to pink, while no property at all gives blue.
		assertEquals(Color.pink,UtenzeBase.prodottoGetColor(ana("A",0,"prodotto.colore","verde")));
		Main.setApplicationProperty("prodotto.alpha","140");
		assertEquals(80,UtenzeBase.prodottoGetAlphaPercent());
		assertTrue(UtenzeBase.getTagGenreFemale(ana("A",0,"genre","female")));
		assertFalse(UtenzeBase.getTagGenreFemale(ana("A",0,"genre","M")));
		GSecurity.Group operators=new GSecurity.Group("Operatori",null);
		Domain.shared.addSecurityGroup(operators);
		AlarmGroup plant=new AlarmGroup("Impianto",null);
		Tag s=new Tag("K05_ST",TagTypes.INT);
		// The group is looked up through the tag's alarm group. There is none without an alarm
		// group, and none while its securityGroup property is unset. Once that property names
		// "Operatori", the registered group is returned; for a name no registered group has, the
		// result is null again.
		assertNull(UtenzeBase.utSecurityGroup(s));
		s.setAlarmGroup(plant);
		assertNull(UtenzeBase.utSecurityGroup(s));
		plant.setProperty("securityGroup","Operatori");
		assertSame(operators,UtenzeBase.utSecurityGroup(s));
		plant.setProperty("securityGroup","Nessuno");
		assertNull(UtenzeBase.utSecurityGroup(s));
	}
}

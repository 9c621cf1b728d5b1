/*
 * Tests the automaton helpers. They read each automaton's state and message numbers from the
 * AutomiAr element at index number minus one, and combine them with automi.txt settings: state
 * names, guarded command lists, command captions and flags, messages, colours and security groups.
 * The @BeforeAll method writes that file and builds the array, the guard tags, the paint and the
 * security group once. The tests share these tags, so each check that depends on a state sets it
 * first.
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

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The test plays the host: automi.txt in the application directory, the AutomiAr array, the guards' tags, paints and groups. */
public class AutomiTest
{
	@TempDir
	static Path appDir;
	/**
	 * Three elements, for automata 1 to 3.
	 */
	static final Tag automi=new Tag("AutomiAr",TagTypes.STRUCT,3);
	static final Tag pressure=new Tag("P01_pres",TagTypes.DOUBLE);
	static final Tag door=new Tag("Porta",TagTypes.STRUCT);

	@BeforeAll
	static void host() throws Exception
	{
		// Keys starting with automi. hold application-wide command and colour settings, keys
		// starting with automaN. belong to automaton N, and automa2.clone makes automaton 2 reuse
		// automaton 1's settings under its own name.
		Files.write(appDir.resolve("automi.txt"),String.join("\n",
				"automi.colore.on=Verde",
				"automi.cmd.stop=1",
				"automi.cmd.avanti=2",
				"automi.cmd.avanti.caption=Marcia avanti",
				"automi.cmd.avanti.logPriority=x",
				"automi.cmd.indietro=3",
				"automi.cmd.indietro.conferma=yes",
				"automi.cmd.indietro.speciale=1",
				"automa1.nome=Pompa di carico",
				"automa1.stato2.nome=Marcia/avanti",
				"automa1.stato2.comandi=stop;avanti[Porta.chiusa && P01_pres > 2];indietro[P01_pres < 1];prova[P01_pres + 1];reset",
				"automa1.stato3.comandi=stop;avanti[P01_pres >",
				"automa1.cmd.stop.caption=Ferma pompa",
				"automa1.msg.3=!Pressione alta",
				"automa1.msg.4=?Confermi l'avvio della pompa di carico dopo il lavaggio completo del circuito?",
				"automa2.clone=automa1",
				"automa2.nome=Pompa di scarico").getBytes(StandardCharsets.ISO_8859_1));
		Main.setApplicationDir(appDir.toFile());
		for (int i=0;i<3;i++)
		{
			// Each element gets the state and message numbers plus three strings for the parts of
			// the state name.
			Tag a=(Tag)automi.arrayElement(i);
			a.addMember("stato",TagTypes.INT);
			a.addMember("messaggio",TagTypes.INT);
			a.addMember("descrStato",TagTypes.STRING,3);
		}
		door.addMember("chiusa",TagTypes.BOOL).write(true);
		pressure.write(3.5,Q.GOOD);
		for (Tag t:new Tag[]{automi,pressure,door}) Domain.shared.addTag(t);
		Domain.shared.addPaintTemplate("Verde",new Color(0,160,0));
		Domain.shared.addSecurityGroup(new GSecurity.Group("ComandoAutomi",null));
	}

	static void set(int automa,int stato,int messaggio) throws Exception
	{
		// Automaton numbers start at 1 and array indexes at 0; both values are written with
		// quality GOOD.
		automi.arrayElement(automa-1).getTagMember("stato").write(stato,Q.GOOD);
		automi.arrayElement(automa-1).getTagMember("messaggio").write(messaggio,Q.GOOD);
	}

	@Test
	public void stateNamesAndMergedStates() throws Exception
	{
		set(1,2,0);
		// The slash in Marcia/avanti shows as a space in the name.
		assertEquals("Marcia avanti",Automi.getNomeStato(1));
		assertEquals("Pompa di carico",Automi.getNomeAutoma(1));
		assertEquals(251,Automi.statoMultiAutoma(251,101,false));
		assertEquals(11,Automi.statoMultiAutoma(10,0,false));
		assertEquals(0,Automi.statoMultiAutoma(0,0,true));
		assertEquals(301,Automi.statoMultiAutoma(301,0,false));
		// 101 with the flag true gives 151, the same value the string form returns below when
		// automaton 3 shows message 4.
		assertEquals(151,Automi.statoMultiAutoma(101,0,true));
		Automi.appoggiaNomeStatoSuTag(1);
		Tag descr=(Tag)automi.arrayElement(0).getTagMember("descrStato");
		// The copy into descrStato splits the name at the slash, one part per element, and leaves
		// the third element empty.
		assertEquals(Arrays.asList("Marcia","avanti",""),Arrays.asList(descr.arrayElement(0).stringValue(),descr.arrayElement(1).stringValue(),descr.arrayElement(2).stringValue()));
		// automaton 2 is a clone of 1 with its own name
		set(2,2,0);
		assertEquals("Pompa di scarico",Automi.getNomeAutoma(2));
		assertEquals("Marcia avanti",Automi.getNomeStato(2));
		// State 5 has no name and shows as <#5>. Automaton 3 has no settings, so its name is #3.
		assertEquals("<#5>",Automi.getNomeStato(1,5));
		assertEquals("",Automi.getNomeStato(3));
		assertEquals("#3",Automi.getNomeAutoma(3));
		// Automaton 4 has no array element and gets ???.
		assertEquals("???",Automi.getNomeStato(4,2));
		// "!2" counts automaton 2 only when in anomaly; a message makes it blink
		set(3,101,0);
		set(2,201,0);
		assertEquals(201,Automi.statoMultiAutoma("3,!2"));
		set(2,101,0);
		assertEquals(101,Automi.statoMultiAutoma("3,!2"));
		set(3,101,4);
		assertEquals(151,Automi.statoMultiAutoma("3"));
		assertEquals(0,Automi.statoMultiAutoma(""));
	}

	@Test
	public void commandsAreActiveWhenTheirGuardHolds() throws Exception
	{
		set(1,2,0);
		pressure.write(3.5,Q.GOOD);
		// the guard that is not boolean stops the list
		assertEquals(Arrays.asList("stop","avanti"),Automi.getComandiAttivi(1));
		// The door is closed and 3.5 > 2, so avanti is active; command names match whatever their
		// case.
		assertTrue(Automi.isComandoAutomaAttivo(1,"avanti"));
		assertTrue(Automi.isComandoAutomaAttivo(1,"STOP"));
		assertFalse(Automi.isComandoAutomaAttivo(1,"indietro"));
		assertFalse(Automi.isComandoAutomaAttivo(1,"prova"));
		assertTrue(Automi.isComandoAutomaAttivo(2,"reset"));
		pressure.write(0.5,Q.GOOD);
		// At 0.5 only indietro's guard holds, and indietro is also the only command marked
		// speciale.
		assertEquals(Arrays.asList("stop","indietro"),Automi.getComandiAttivi(1));
		assertEquals(Arrays.asList("indietro"),Automi.getComandiSpecialiAttivi(1));
		door.getTagMember("chiusa").write(false);
		pressure.write(5,Q.GOOD);
		assertFalse(Automi.isComandoAutomaAttivo(1,"avanti"));
		set(1,3,0);
		// State 3 lists avanti with an unclosed bracket, so only stop, listed before it, remains.
		assertEquals(Arrays.asList("stop"),Automi.getComandiAttivi(1));
		set(1,0,0);
		assertTrue(Automi.getComandiAttivi(1).isEmpty());
		assertFalse(Automi.isComandoAutomaAttivo(1,"stop"));
		assertTrue(Automi.getComandiAttivi(9).isEmpty());
		// False, with the arithmetic guard and the unclosed guard present in the file.
		assertFalse(Automi.verificaTutteLeCondizioniSuiComandi());
	}

	@Test
	public void commandPropertiesFallBackToTheApplicationTable() throws Exception
	{
		set(1,2,0);
		// Looked up by name, ignoring surrounding spaces and case; an unknown name gives 0.
		assertEquals(2,Automi.getNrComandoAutoma(" Avanti "));
		assertEquals(0,Automi.getNrComandoAutoma("salta"));
		assertEquals("Ferma pompa",Automi.getTitoloComando(1,"stop"));
		assertEquals("Marcia avanti",Automi.getTitoloComando(1,"avanti"));
		// In state 2 the automaton's caption comes first, then the application caption, then the
		// name with a capital first letter.
		assertEquals("Indietro",Automi.getTitoloComando(1,"indietro"));
		set(1,0,0);
		// In state 0 the automaton's own stop caption is not used.
		assertEquals("Stop",Automi.getTitoloComando(1,"stop"));
		assertNull(Automi.getTooltipComando(1,"stop"));
		// The logPriority x is not a number, and 50 comes back.
		assertEquals(50,Automi.getComandoLogPriority(1,"avanti"));
		assertTrue(Automi.comandoNecessitaConferma("indietro"));
		// conferma=yes marks the command, and the name matches whatever its case.
		assertTrue(Automi.isComandoDaConfermare(1,"Indietro"));
		assertFalse(Automi.comandoNecessitaConferma("stop"));
		assertEquals("ComandoAutomi",Automi.getSecurityGroupPerComando(1,"stop").getName());
	}

	@Test
	public void messagesAndColours() throws Exception
	{
		assertEquals("Pressione alta",Automi.getMessaggioAutoma(1,3));
		// A leading ! is dropped from the text and makes the colour red. A leading ? marks a
		// question, here asked through the clone.
		assertEquals(Color.red,Automi.getColoreMessaggioAutoma(1,3));
		assertEquals("",Automi.getMessaggioAutoma(1,9));
		assertEquals("",Automi.getMessaggioAutoma(1,0));
		assertTrue(Automi.isMessaggioAutomaDomanda(2,4));
		assertFalse(Automi.isMessaggioAutomaDomanda(1,3));
		// For message 4, the third argument 0 gives an empty line and 1 gives a line starting with
		// the text's first word.
		assertEquals("",Automi.getLineaMessaggioAutoma(1,4,0,4));
		assertTrue(Automi.getLineaMessaggioAutoma(1,4,1,4).startsWith("Confermi"));
		// State 101 takes the Verde paint named by automi.colore.on.
		assertEquals(new Color(0,160,0),Automi.getColoreXStatoAutoma(101,false));
		assertEquals(Color.red,Automi.getColoreXStatoAutoma(51,false));
		assertEquals(Color.yellow,Automi.getColoreXStatoAutoma(201,false));
		assertEquals(Color.orange,Automi.getColoreXStatoAutoma(301,false));
		assertEquals(Color.gray,Automi.getColoreXStatoAutoma(10,false));
		assertEquals(0,Automi.getColoreXStatoAutoma(1,true).getAlpha());
		assertEquals(Color.pink,Automi.getColoreXStatoAutoma(401,false));
		assertEquals(Color.pink,Automi.getColoreXAutoma(7,false));
		set(1,101,0);
		// Message 0 leaves automaton 1 steady; message 3 makes it blink.
		assertFalse(Automi.getBlinkXAutoma(1));
		set(1,101,3);
		assertTrue(Automi.getBlinkXAutoma(1));
		assertTrue(Automi.getBlinkXStatoAutoma(201));
	}

	@Test
	public void securityGroupsFollowTheirAlarmGroups() throws Exception
	{
		AlarmGroup plant=new AlarmGroup("Impianto",null), pumps=new AlarmGroup("Pompe",plant), other=new AlarmGroup("Altro",null);
		for (AlarmGroup g:new AlarmGroup[]{plant,pumps,other}) Domain.shared.addAlarmGroup(g);
		GSecurity.Group root=new GSecurity.Group("Tutti",null), a=new GSecurity.Group("A",root), b=new GSecurity.Group("B",root), c=new GSecurity.Group("C",b);
		a.setProperty("alarmGroups","Altro,Pompe");
		b.setProperty("alarmGroups","Nessuno");
		c.setProperty("alarmGroups","Impianto");
		Set<Object> found=new HashSet<>();
		// Walks the security groups under root and collects those whose alarm groups are Impianto
		// or lie under it. A qualifies through Pompe and C directly, under B. B names a group that
		// is not registered.
		Automi.addSecGroups(root,new HashSet<>(Arrays.asList(plant)),found);
		assertEquals(new HashSet<>(Arrays.asList(a,c)),found);
		// automa1 has no gruppoXLog: no group, no filter
		assertNull(Automi.getHistEventFilterForAutoma(1));
	}
}

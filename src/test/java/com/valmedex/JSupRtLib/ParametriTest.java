/*
 * Exercises Parametri, which reads parametro sections from parametri.txt, shows them page by page
 * in the Parametri_PLC window, and saves and loads tag values as name=value lines in the save
 * directory. host() builds the whole setup once for all tests: the files, the application
 * properties, the tags, the window and the security group. The tests cover paging, automaton
 * section names from automi.txt, the handling of bad names and bad saved lines, saving every
 * section at once, and the custom "Parametri" query that clients send to the server.
 */
package com.valmedex.JSupRtLib;

import static org.junit.jupiter.api.Assertions.*;

import com.valmedex.JSup.Domain;
import com.valmedex.JSup.GSecurity;
import com.valmedex.JSup.Graph;
import com.valmedex.JSup.Main;
import com.valmedex.JSup.Tag;
import com.valmedex.JSupPublic.JSupInterface.ClientServer;
import com.valmedex.JSupPublic.JSupInterface.JException;
import com.valmedex.JSupPublic.JSupInterface.TagTypes;
import com.valmedex.JSupPublic.JSupInterface.ValueQuality.Q;

import java.awt.Rectangle;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingConstants;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The test plays the host: parametri.txt (and automi.txt for "#A" sections) in the application
 * directory, the properties, the tags, the window Parametri_PLC and the security group.
 */
public class ParametriTest
{
	@TempDir
	static Path appDir;
	static File saveDir;
	static final Tag t1=new Tag("T1",TagTypes.DOUBLE), t2=new Tag("T2",TagTypes.DOUBLE), r=new Tag("R",TagTypes.STRUCT), a=new Tag("A",TagTypes.INT,2);
	static final Tag trig=new Tag("ParametriTrig",TagTypes.BOOL);
	static final Graph.GWindow win=new Graph.GWindow("Parametri_PLC",new Rectangle(0,0,400,300));
	static final GSecurity.Group technicians=new GSecurity.Group("Tecnici",null);

	@BeforeAll
	static void host() throws Exception
	{
		// A line with no tab starts a section, the first "*" line gives the title, "%" names the
		// security group, and tab-separated lines give a paragraph and a tag; under Forno the
		// pages hold T1 and T2, then R, so *T3 and the blank line add no entry.
		Files.write(appDir.resolve("parametri.txt"),String.join("\n",
				"Forno",
				"*Parametri del forno",
				"*Secondo titolo",
				"%Tecnici",
				"\tTemperature\tT1",
				"\t\tT2",
				"\t\t*T3",
				"",
				"\tRampe\tR",
				"Linea\tVelocita'\tA",
				"\t\tManca").getBytes(StandardCharsets.ISO_8859_1));
		// Names automaton 1, which gives the section "#A1" the title "Parametri per pompa di
		// carico".
		Files.write(appDir.resolve("automi.txt"),"automa1.nome=Pompa di carico".getBytes(StandardCharsets.ISO_8859_1));
		saveDir=Files.createDirectory(appDir.resolve("salvataggi")).toFile();
		Main.setApplicationDir(appDir.toFile());
		Main.setApplicationProperty("base",appDir.toString());
		// "{base}" is filled from the base property, so saves land in the salvataggi directory
		// that saveDir points to.
		Main.setApplicationProperty("Parametri.saveDir","{base}/salvataggi");
		// Two entries per page give Forno two pages.
		Main.setApplicationProperty("Parametri.maxParametriPerPagina","2");
		// Turns on the "Parametri" custom service used by the last test.
		Main.setApplicationProperty("Parametri.clientServer","true");
		t1.setDescription("Temperatura zona 1");
		// The two IO addresses are shown joined by ", ".
		t1.addIOHookItem("%MW105");
		t1.addIOHookItem("%MW106");
		// A struct's members are saved one per line as R.a and R.b.
		r.addMember("a",TagTypes.DOUBLE).write(1.5,Q.GOOD);
		r.addMember("b",TagTypes.DOUBLE).write(-2,Q.GOOD);
		a.arrayElement(1).write(7,Q.GOOD);
		for (Tag t:new Tag[]{t1,t2,r,a,trig}) Domain.shared.addTag(t);
		Domain.shared.addWindow(win);
		Domain.shared.addSecurityGroup(technicians);
	}

	/**
	 * Each section is saved to a file named after it, inside saveDir.
	 */
	static List<String> saved(String section) throws Exception
	{
		return Files.readAllLines(new File(saveDir,section+".txt").toPath());
	}

	@Test
	public void savedParametersLoadBack() throws Exception
	{
		t1.write(42,Q.GOOD);
		t2.write(180.5,Q.GOOD);
		Parametri.showParametriWindow("Forno");
		assertEquals("T1",Parametri.getTagName(0));
		Parametri.salvaParametri("Forno");
		// Values are written as doubles, so 42 appears as 42.0, after a header line naming the
		// section.
		assertEquals(Arrays.asList("* Salvataggio parametri per Forno","T1=42.0","T2=180.5","R.a=1.5","R.b=-2.0"),saved("Forno"));
		t1.write(0,Q.TIMEOUT);
		r.getTagMember("a").write(0,Q.GOOD);
		// A null result means the load succeeded.
		assertNull(Parametri.caricaParametri("Forno"));
		assertEquals(42,t1.doubleValue());
		// Loading also restores GOOD quality over the TIMEOUT written just before.
		assertEquals(Q.GOOD,t1.getValueQuality());
		// a saved member's name has a dot
		assertEquals(1.5,r.getTagMember("a").doubleValue());
	}

	@Test
	public void pagesListTheSectionsTagsWithParagraphs() throws Exception
	{
		// The section name matches regardless of case, and getGruppoParametri returns it as it was
		// passed.
		Parametri.showParametriWindow("forno");
		assertTrue(win.isVisible());
		assertEquals("Parametri del forno",win.getTitle());
		assertEquals(SwingConstants.LEFT,win.getHAlignment());
		assertEquals(SwingConstants.TOP,win.getVAlignment());
		assertSame(technicians,Parametri.getRelatedSecurityGroup());
		assertEquals("Temperature",Parametri.getParagrafo(0));
		assertEquals("Temperatura zona 1",Parametri.getDescrizione(0));
		assertEquals("%MW105, %MW106",Parametri.getAddress(0));
		assertSame(t2,Parametri.getParametroTagRef(1));
		assertEquals("T2",Parametri.getDescrizione(1));
		assertNull(Parametri.getParagrafo(1));
		assertEquals(1,Parametri.parametriGetPaginaCorrente());
		assertEquals(2,Parametri.parametriGetTotPagine());
		assertTrue(Parametri.parametriCePaginaSuccessiva());
		long shown=trig.getLastTagChangeTime();
		Parametri.showParametriPaginaSuccessiva();
		// Moving to another page writes true to ParametriTrig, so its change time cannot be
		// earlier than before.
		assertTrue(trig.getLastTagChangeTime()>=shown && trig.booleanValue());
		assertEquals(2,Parametri.parametriGetPaginaCorrente());
		assertEquals("Rampe",Parametri.getParagrafo(0));
		assertSame(r,Parametri.getParametroTagRef(0));
		assertNull(Parametri.getParametroTagRef(1));
		assertFalse(Parametri.parametriCePaginaSuccessiva());
		// Asking for the next page from the last one stays on page 2.
		Parametri.showParametriPaginaSuccessiva();
		assertEquals(2,Parametri.parametriGetPaginaCorrente());
		Parametri.showParametriPaginaPrecedente();
		assertEquals(1,Parametri.parametriGetPaginaCorrente());
		assertEquals("forno",Parametri.getGruppoParametri());
		// Linea has no "*" line, so the window gets no title; its missing tag Manca leaves no
		// reference in the second slot.
		Parametri.showParametriWindow("Linea");
		assertNull(win.getTitle());
		assertSame(a,Parametri.getParametroTagRef(0));
		assertNull(Parametri.getParametroTagRef(1));
		assertEquals(1,Parametri.parametriGetTotPagine());
	}

	@Test
	public void automatonSectionsAndBadNames() throws Exception
	{
		assertEquals("Parametri per pompa di carico",Parametri.getNomeSezioneParametri("#A1"));
		// "#" alone is returned as it is, while "#B1" and "#Ax" are refused.
		assertEquals("#",Parametri.getNomeSezioneParametri("#"));
		assertThrows(JException.class,() -> Parametri.getNomeSezioneParametri("#B1"));
		assertThrows(JException.class,() -> Parametri.getNomeSezioneParametri("#Ax"));
		// A name that climbs out of the directory is refused, and no file is written outside it.
		assertThrows(JException.class,() -> Parametri.salvaParametri("../fuori"));
		assertFalse(new File(appDir.toFile(),"fuori.txt").exists());
	}

	@Test
	public void loadingReportsMissingFilesAndSkipsBadLines() throws Exception
	{
		// A missing save file is reported as a returned message, not as an exception.
		assertEquals("Il file Nulla.txt relativo a Nulla non e' stato trovato",Parametri.caricaParametri("Nulla"));
		// A line without "=", an unknown tag, a non-number and a blank line are skipped; A[0]
		// addresses an array element, and the second T2 line sets the final value 7.
		Files.write(new File(saveDir,"Prova.txt").toPath(),String.join("\n","T2 42","X=1","T2=abc","","A[0]=3","T2=7").getBytes(StandardCharsets.ISO_8859_1));
		assertNull(Parametri.caricaParametri("Prova"));
		assertEquals(3,a.arrayElement(0).intValue());
		assertEquals(7,t2.doubleValue());
	}

	@Test
	public void allSectionsAndTheCustomServiceForClients() throws Exception
	{
		t2.write(5,Q.GOOD);
		// Passing null saves every section, each into its own file; "%Tecnici" is not treated as a
		// section.
		Parametri.salvaParametri(null);
		assertEquals(Arrays.asList("* Salvataggio parametri per Linea","A[0]=0.0","A[1]=7.0"),saved("Linea"));
		assertEquals("T2=5.0",saved("Forno").get(2));
		assertFalse(new File(saveDir,"%Tecnici.txt").exists());
		// a client asks the server's "Parametri" service
		assertEquals("ok",ClientServer.byteArrayToString(ClientServer.makeCustomQuery("Parametri","salvaParametri:Forno",1000)));
		t2.write(0,Q.GOOD);
		assertEquals("",ClientServer.byteArrayToString(ClientServer.makeCustomQuery("Parametri","caricaParametri:Forno",1000)));
		assertEquals(5,t2.doubleValue());
		// an empty group is a client's null: all groups
		t2.write(0,Q.GOOD);
		assertEquals("",ClientServer.byteArrayToString(ClientServer.makeCustomQuery("Parametri","caricaParametri:",1000)));
		assertEquals(5,t2.doubleValue());
		// Any other command is refused with the whole query in the message.
		ClientServer.CSException e=assertThrows(ClientServer.CSException.class,() -> ClientServer.makeCustomQuery("Parametri","cancella:Forno",1000));
		assertEquals("invalid query: cancella:Forno",e.getMessage());
		// A JException from Parametri reaches the client with its class name in front of the
		// message.
		e=assertThrows(ClientServer.CSException.class,() -> ClientServer.makeCustomQuery("Parametri","salvaParametri:../x",1000));
		assertTrue(e.getMessage().startsWith("JException: Gruppo parametri ../x non valido"),e.getMessage());
	}
}

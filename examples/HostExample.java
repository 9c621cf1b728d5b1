/*
 * Builds a throwaway application in a temporary directory and registers tags whose names and
 * values line up with its two text files. It then drives the Automi, Parametri and UtenzeBase
 * calls and prints each group of results on one line. The steps run in this order: the files, the
 * application directory and the save property first; then the tags, the paint template and the
 * window; then the calls. Finally the whole directory tree is removed.
 */
import com.valmedex.JSup.Domain;
import com.valmedex.JSup.Graph;
import com.valmedex.JSup.Main;
import com.valmedex.JSup.Tag;
import com.valmedex.JSupPublic.JSupInterface.TagTypes;
import com.valmedex.JSupPublic.JSupInterface.ValueQuality.Q;
import com.valmedex.JSupRtLib.Automi;
import com.valmedex.JSupRtLib.Parametri;
import com.valmedex.JSupRtLib.UtenzeBase;
import com.valmedex.pub.UM;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Plays the host application's part for JSupRtLib through the plain stand-in in stubs/: it sets an
 * application directory holding automi.txt and parametri.txt, registers a few tags and a window,
 * then calls Automi, Parametri and UtenzeBase the way a user's script does and prints what they
 * return.
 */
public class HostExample
{
	public static void main(String[] args) throws Exception
	{
		// the loaded application: its directory, files and properties
		Path appDir=Files.createTempDirectory("hostExample");
		// The guards in stato102.comandi name tags registered below. With Porta.chiusa true and
		// P01_pres at 3.5, the avanti expression holds and the indietro one does not. automa2
		// clones automa1 and replaces only its name.
		Files.write(appDir.resolve("automi.txt"),String.join("\n",
				"automi.colore.on=Verde",
				"automi.cmd.stop=1",
				"automi.cmd.avanti=2",
				"automi.cmd.indietro=3",
				"automa1.nome=Pompa di carico",
				"automa1.stato102.nome=Marcia/avanti",
				"automa1.stato102.comandi=stop;avanti[Porta.chiusa && P01_pres > 2];indietro[P01_pres < 1]",
				"automa1.msg.3=!Pressione alta",
				"automa2.clone=automa1",
				"automa2.nome=Pompa di scarico").getBytes(StandardCharsets.ISO_8859_1));
		// The tab-indented rows under the Forno group name the tags T1 and T2, which
		// Parametri.getTagName(0) and getTagName(1) report below.
		Files.write(appDir.resolve("parametri.txt"),String.join("\n",
				"Forno",
				"*Parametri del forno",
				"\tTemperature\tT1",
				"\t\tT2").getBytes(StandardCharsets.ISO_8859_1));
		// Forno.txt is saved into this directory, and its path reaches the library only through
		// the Parametri.saveDir property.
		File saveDir=Files.createDirectory(appDir.resolve("salvataggi")).toFile();
		Main.setApplicationDir(appDir.toFile());
		Main.setApplicationProperty("Parametri.saveDir",saveDir.getPath());

		// the tags, a paint template and a window
		Tag automi=new Tag("AutomiAr",TagTypes.STRUCT,2);
		// Element 0 is automaton 1, with state 102 and message 3 as in automa1 of automi.txt;
		// element 1 stays at 0. descrStato is the two-string array that appoggiaNomeStatoSuTag
		// fills and the output reads back.
		for (int i=0;i<2;i++)
		{
			Tag automa=(Tag)automi.arrayElement(i);
			automa.addMember("stato",TagTypes.INT).write(i==0 ? 102 : 0,Q.GOOD);
			automa.addMember("messaggio",TagTypes.INT).write(i==0 ? 3 : 0,Q.GOOD);
			automa.addMember("descrStato",TagTypes.STRING,2);
		}
		Tag porta=new Tag("Porta",TagTypes.STRUCT);
		porta.addMember("chiusa",TagTypes.BOOL).write(true);
		Tag pressione=new Tag("P01_pres",TagTypes.DOUBLE);
		pressione.setDescription("Pressione pompa 1");
		pressione.setUM(UM.bar);
		// The value 3.5 written below lies 35% of the way through this 0..10 range.
		pressione.setMinMax(0,10);
		pressione.setTagClass(new Tag.TagClass("Pressione",null,null,null,null));
		pressione.getProperties().setProperty("output.format","0.00");
		pressione.write(3.5,Q.GOOD);
		Tag t1=new Tag("T1",TagTypes.DOUBLE);
		t1.setDescription("Temperatura zona 1");
		t1.addIOHookItem("%MW105");
		t1.write(42,Q.GOOD);
		Tag t2=new Tag("T2",TagTypes.DOUBLE);
		t2.write(180.5,Q.GOOD);
		for (Tag t:new Tag[]{automi,porta,pressione,t1,t2,new Tag("ParametriTrig",TagTypes.BOOL)})
			Domain.shared.addTag(t);
		// Verde is the name that automi.colore.on refers to.
		Domain.shared.addPaintTemplate("Verde",new Color(0,160,0));
		Graph.GWindow parametriWin=new Graph.GWindow("Parametri_PLC",new Rectangle(0,0,400,300));
		Domain.shared.addWindow(parametriWin);

		// a user's script
		System.out.println("Automi: "+Automi.getNomeAutoma(1)+", state '"+Automi.getNomeStato(1)+"'"
				+", commands "+Automi.getComandiAttivi(1)
				+", 'indietro' active "+Automi.isComandoAutomaAttivo(1,"indietro")
				+", message '"+Automi.getMessaggioAutoma(1,3)+"'"
				+", colour "+Automi.getColoreXAutoma(1,false));
		Automi.appoggiaNomeStatoSuTag(1);
		System.out.println("Automi: descrStato "+automi.arrayElement(0).getTagMember("descrStato").arrayElement(0).stringValue()
				+" / "+automi.arrayElement(0).getTagMember("descrStato").arrayElement(1).stringValue()
				+"; automaton 2 "+Automi.getNomeAutoma(2)+"; statoMultiAutoma(251,101) "+Automi.statoMultiAutoma(251,101,false));

		Parametri.showParametriWindow("Forno");
		System.out.println("Parametri: window visible "+parametriWin.isVisible()
				+", row 0 "+Parametri.getTagName(0)+" '"+Parametri.getDescrizione(0)+"' at "+Parametri.getAddress(0)
				+", row 1 "+Parametri.getTagName(1)+", pages "+Parametri.parametriGetTotPagine());
		Parametri.salvaParametri("Forno");
		// T1 is zeroed between save and load, so the printed T1 shows whether loading brought back
		// the saved 42.
		t1.write(0,Q.GOOD);
		String errors=Parametri.caricaParametri("Forno");
		System.out.println("Parametri: saved "+new String(Files.readAllBytes(new File(saveDir,"Forno.txt").toPath())).trim().replace('\n','|')
				+"; loaded back (errors "+errors+"), T1 = "+t1.doubleValue());

		System.out.println("UtenzeBase: item "+UtenzeBase.itemName(pressione)
				+", value "+UtenzeBase.formatAnalogTagValueWithUM(pressione)
				+", "+UtenzeBase.anaPercent(pressione)+"%"
				+", measure "+UtenzeBase.getTagTypeOfMeasure(pressione));

		// Reverse order puts each file before its parent directory, so every directory is already
		// empty when it is deleted.
		try (Stream<Path> files=Files.walk(appDir)) {files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());}
	}
}

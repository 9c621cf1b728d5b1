package com.valmedex.JSupPublic;

import static com.valmedex.pdf.PdfReadBack.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.valmedex.JSup.Graph;

public class GPrintDocumentTest
{
	@TempDir
	Path dir;

	@Test
	public void objectFillsOneLandscapePage() throws Exception
	{
		// an object whose image fails leaves the one-document slot free for the next document
		JSupInterface.GraphObjRef gone=(JSupInterface.GraphObjRef)Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {JSupInterface.GraphObjRef.class},(p,m,a) -> {throw new JSupInterface.JException("gone");});
		// Every call on the proxy throws, so building its image fails and the constructor passes
		// the JException on.
		assertThrows(JSupInterface.JException.class,() -> new JSupInterface.GPrintDocument(gone,null));
		JSupInterface.GPrintDocument d=new JSupInterface.GPrintDocument(new Graph.GObj("o",new Rectangle(0,0,100,50),null),Color.red);
		assertEquals(1,d.getNumberOfPages());
		assertEquals(PageFormat.LANDSCAPE,d.getPageFormat(0).getOrientation());
		File f=dir.resolve("obj.pdf").toFile();
		// Renders the one page to a PDF file, which is read back below.
		d.printOnPDF(null,"T",f.getPath());
		assertEquals(1,pages(f));
		// the 100x50 image scaled to the 769.68 points of the page's long side less its margins,
		// turned with the page: 384.84 x 769.68 from the top left margin of the A4 paper
		BufferedImage page=render(f,1);
		// Two points inside the turned image read red; one right of its 384.84-point width and one
		// above the top margin read white.
		assertEquals(Color.red.getRGB(),page.getRGB(40,40));
		assertEquals(Color.red.getRGB(),page.getRGB(415,800));
		assertEquals(Color.white.getRGB(),page.getRGB(430,400));
		assertEquals(Color.white.getRGB(),page.getRGB(200,30));
	}
}

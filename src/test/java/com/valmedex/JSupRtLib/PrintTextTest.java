/*
 * Checks PrintText's paging (a form feed starts a page, ESC A changes the line spacing), its PDF
 * output through the print preview, its handling of condensed text in the HTML output, and that
 * the input stream is closed once the document has been composed.
 */
package com.valmedex.JSupRtLib;

import static com.valmedex.pdf.PdfReadBack.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.valmedex.swing.Gui;
import com.valmedex.util.PageablePreview;

public class PrintTextTest
{
	@TempDir
	Path dir;

	@Test
	public void formFeedStartsAPageAndThePdfHoldsBoth() throws Exception
	{
		PrintText t=new PrintText("one\n\ftwo\n","T",1f);
		try
		{
			// One form feed splits the text into two pages.
			assertEquals(2,t.getNumberOfPages());
		}
		finally
		{
			t.dispose();
		}
		// printed as a caller does: the preview comes first, then Print
		File f=dir.resolve("text.pdf").toFile();
		PrintText printed=new PrintText("one\n\fperch\u00e9\n","T",1f);
		// printOnPDF waits on the preview, so it runs on its own thread while Gui.clickLater
		// presses the preview's Print button.
		Thread printing=new Thread(() -> printed.printOnPDF(null,"T",f.getPath()));
		printing.start();
		Gui.clickLater(PageablePreview.resourceString("Print"));
		// Waits at most 20 seconds for the printing thread.
		printing.join(20000);
		assertEquals(2,pages(f));
		// Each PDF page begins with the title "T"; whitespace is collapsed so only the words are
		// compared.
		assertEquals("T\none",text(f,1,1).trim().replaceAll("\\s+","\n"));
		assertEquals("T\nperch\u00e9",text(f,2,2).trim().replaceAll("\\s+","\n"));
	}

	@Test
	public void theFileIsClosedOnceTheDocumentIsComposed() throws Exception
	{
		File f=dir.resolve("text.txt").toFile();
		Files.write(f.toPath(),"one\ntwo\n".getBytes(StandardCharsets.ISO_8859_1));
		PrintText t=new PrintText(f,"T",1f);
		try
		{
			assertEquals(1,t.getNumberOfPages());
			// Reading the stream fails because PrintText closed it once the pages were counted.
			assertThrows(IOException.class,() -> t.is.read());
		}
		finally
		{
			t.dispose();
		}
	}

	@Test
	public void lineSpacingAndCondensedTextFollowThePrinterCodes() throws Exception
	{
		// a missing file leaves the one-document slot free for the next document
		assertThrows(IOException.class,() -> new PrintText(dir.resolve("missing.txt").toFile(),"T",1f));
		StringBuilder lines=new StringBuilder();
		for (int i=0;i<60;i++) lines.append("line ").append(i).append('\n');
		PrintText t=new PrintText(lines.toString(),"T",1f);
		// Sixty lines at the default spacing fit on one page.
		assertEquals(1,t.getNumberOfPages());
		t.dispose();
		// ESC A 48: 48/72 inch a line instead of 12/72
		t=new PrintText("\033A\060"+lines,"T",1f);
		// The wider spacing spreads the same sixty lines over four pages.
		assertEquals(4,t.getNumberOfPages());
		t.dispose();
		// SI (017) condensed, DC2 (022) back to pica
		t=new PrintText("a\017b\022c\n","T",1f);
		try
		{
			t.getNumberOfPages();
			// Each run of text gets its own font tag: normal size for pica and 9pt for the
			// condensed b.
			assertTrue(t.toHTML("normale").contains("<font size=+0>a</font><font style=\"font-size: 9pt\">b</font><font size=+0>c</font>"));
		}
		finally
		{
			t.dispose();
		}
	}
}

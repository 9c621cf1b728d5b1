/*
 * Writes a sample XML document to a fixed path on disk: two sibling prova1 elements, each with
 * text containing "<" and a nested prova2 element, exercising XMLWriter's element and text output.
 */
package com.valmedex.util.GStreamable.xml.test;

import com.valmedex.util.GStreamable.xml.XMLWriter;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class Test 
{
  public static void main(String args[]) throws Throwable
  {
    FileOutputStream fos = new FileOutputStream("c:/temp/prova.xml");
    Writer writer;
    writer = new OutputStreamWriter(fos);
    XMLWriter w = new XMLWriter(writer);
    w.startDocument();
    w.startElement("prova1");
    w.characters("pippo < ciao");
    w.startElement("prova2");
    w.characters("topolino < hello");
    w.endElement("prova2");
    w.endElement("prova1");

    w.startElement("prova1");
    w.characters("pippo < ciao");
    w.startElement("prova2");
    w.characters("topolino < hello");
    w.endElement("prova2");
    w.endElement("prova1");

    w.endDocument();
    // Closing the OutputStreamWriter flushes buffered characters and also closes the underlying
    // FileOutputStream.
    writer.close();
  }
}

package com.valmedex.util.GStreamable.xml;

import java.io.IOException;
import java.io.Writer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Writes elements, attributes and text as XML straight to a Writer, with no buffer of its own and
 * no added whitespace: indentation and line breaks are the caller's text. Text escapes &amp;, &lt;
 * and &gt;, and characters above 0x7F as numeric references; attribute values also escape the
 * double quote. Any number of top-level elements may be written. An IOException of the Writer is
 * reported as a SAXException wrapping it.
 */
public class XMLWriter
{
    private final Writer out;

    public XMLWriter(Writer out)
    {
        this.out = out;
    }

    /**
     * Writes the XML declaration, followed by a line break.
     */
    public void startDocument() throws SAXException
    {
        write("<?xml version=\"1.0\"?>\n");
    }

    /**
     * Flushes the Writer, which stays open.
     */
    public void endDocument() throws SAXException
    {
        try {
            out.flush();
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    public void startElement(String name) throws SAXException
    {
        startElement(name, null);
    }

    /**
     * @param atts the attributes of the element, each written as name="value"; null means none
     */
    public void startElement(String name, Attributes atts) throws SAXException
    {
        write("<");
        write(name);
        if (atts != null) {
            for (int i = 0; i < atts.getLength(); i++) {
                String attName = atts.getQName(i);
                // A SAX Attributes may give an empty qualified name; the local name is then
                // written instead.
                if (attName == null || attName.isEmpty()) attName = atts.getLocalName(i);
                write(" ");
                write(attName);
                write("=\"");
                final String value = atts.getValue(i);
                // The value is delimited by double quotes, so it is escaped in attribute mode,
                // which also replaces '"'.
                escape(value.toCharArray(), 0, value.length(), true);
                write("\"");
            }
        }
        write(">");
    }

    public void endElement(String name) throws SAXException
    {
        write("</");
        write(name);
        write(">");
    }

    public void characters(String text) throws SAXException
    {
        escape(text.toCharArray(), 0, text.length(), false);
    }

    public void characters(char[] ch, int start, int length) throws SAXException
    {
        escape(ch, start, length, false);
    }

    /**
     * Writes the characters, replacing each one that has a meaning in markup with its entity; in
     * attribute values the double quote too. Characters above 0x7F are written as numeric
     * character references, so the output is plain ASCII.
     */
    private void escape(char[] ch, int start, int length, boolean attribute) throws SAXException
    {
        try {
            // Runs of plain characters are written in one call, up to the next one to replace.
            int runStart = start;
            final int end = start + length;
            for (int i = start; i < end; i++) {
                final String entity;
                switch (ch[i]) {
                    case '&': entity = "&amp;"; break;
                    case '<': entity = "&lt;"; break;
                    case '>': entity = "&gt;"; break;
                    case '"': entity = attribute ? "&quot;" : null; break;
                    // A surrogate pair is read as one code point: U+1F600 gives "&#128512;" and
                    // 0xE9 gives "&#233;".
                    default: entity = ch[i] > 0x7F ? "&#" + Character.codePointAt(ch, i, end) + ";" : null;
                }
                if (entity != null) {
                    // The plain run before the entity is written first, so the output keeps the
                    // input order.
                    out.write(ch, runStart, i - runStart);
                    out.write(entity);
                    // The low surrogate of a pair is already in the reference, so it is skipped.
                    // codePointAt stops at end, so a pair cut by end gives the lone high
                    // surrogate's number.
                    if (Character.codePointAt(ch, i, end) > 0xFFFF) i++;
                    runStart = i + 1;
                }
            }
            // The run after the last replaced character; it is empty when the text ends with one.
            out.write(ch, runStart, end - runStart);
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    private void write(String s) throws SAXException
    {
        try {
            out.write(s);
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }
}

/*
 * Tests GStreamable serialization through GStreamableUtility, using a Person fixture. Objects are
 * written under a top-level key as indented key=value lines, with nested objects opened by braces,
 * then read back. The toText and fromText helpers take the Writer and Reader path, while
 * throughStream takes the OutputStream and byte-array path, with the same deflate flag on both
 * sides. Whole objects are compared through Person.toString, which also covers cloning, the
 * ObjSaver snapshot, piping, buffer copies and the XML form written by ObjWriter.
 */
package com.valmedex.util.GStreamable;

import static org.junit.jupiter.api.Assertions.*;

import com.valmedex.util.GStreamable.GStreamable.GStreamableUtility;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

public class GStreamableTest {

    private static String toText(GStreamable obj, String key) throws GStreamException {
        StringWriter sw = new StringWriter();
        GStreamableUtility.writeToWriter(sw, obj, key);
        return sw.toString();
    }

    /**
     * Reads into a fresh Person; the key must match the one written, or reading fails.
     */
    private static Person fromText(String text, String key) throws GStreamException {
        Person p = new Person();
        GStreamableUtility.readFromReader(new StringReader(text), p, key);
        return p;
    }

    private static Person throughStream(Person p, boolean deflate) throws GStreamException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        GStreamableUtility.writeToOS(os, p, "person", deflate);
        Person read = new Person();
        GStreamableUtility.readFromByteAr(os.toByteArray(), read, "person", deflate);
        return read;
    }

    @Test
    public void serializeAndReadBack() throws Exception {
        Person p = Person.ada();
        String text = toText(p, "person");
        List<String> lines = Arrays.asList(text.split("\n"));
        assertEquals("person={", lines.get(0));
        // Nested fields are indented two spaces and doubles are joined by commas. Integral scores
        // appear without a fraction (2), the byte array appears as hex under a tagged key, and a
        // nested object names its class before the brace.
        assertTrue(lines.containsAll(Arrays.asList("  name=Ada", "  scores=1.5,2,3.25", "  $BYTEAR$_3_raw=0102FF",
                "  extra=com.valmedex.util.GStreamable.GStreamable$PropertiesGStreamable{")), text);
        assertEquals(p.toString(), throughStream(p, true).toString());
        // the Reader form reads the byte array too
        assertEquals(p.toString(), fromText(text, "person").toString());
    }

    @Test
    public void escapedValuesReadBackTheSameOnTheReaderAndStreamPaths() throws Exception {
        // Each value holds a CR, an LF, a backslash, a trailing brace or non-ASCII text, which
        // clash with the line format's own markers, and each must round-trip on both paths.
        for (String v : new String[] {"lone\rcr", "two\nlines", "back\\slash", "ends{", "ends{_", "\u20acuro \u00e8"}) {
            Person p = Person.named(v);
            assertEquals(v, fromText(toText(p, "person"), "person").name);
            assertEquals(v, throughStream(p, false).name);
        }
        // the keys of properties too
        Person p = Person.ada();
        // Keys holding '=' or a CR must round-trip as well.
        p.extra.setProperty("a=b", "c");
        p.extra.setProperty("k\rcr", "v");
        assertEquals(p.extra, fromText(toText(p, "person"), "person").extra);
        assertEquals(p.extra, throughStream(p, false).extra);
    }

    @Test
    public void writerFormIsFlushedWhenClosed() throws Exception {
        StringWriter sink = new StringWriter();
        GStreamableUtility.writeToWriter(new BufferedWriter(sink), Person.named("Ada"), "person");
        // The sink only receives text if writeToWriter flushes or closes the BufferedWriter. An
        // unset age is written as 0.
        assertEquals("person={\n  name=Ada\n  age=0\n}\n", sink.toString());
    }

    @Test
    public void streamReaderClosedTwiceLeavesTheNextReaderWorking() throws Exception {
        ObjReader r = ObjReader.createInstance(new ByteArrayInputStream("a=1\n".getBytes()));
        r.close();
        r.close();
        ObjReader next = ObjReader.createInstance(new ByteArrayInputStream("b=2\n".getBytes()));
        assertEquals("b", next.getNextKey());
        // After the first reader is closed twice, a new reader must still return the key b and
        // parse its value 2.
        assertEquals(2, next.getIntV());
    }

    @Test
    public void unknownFieldsAreSkippedAndAnotherKeyIsRefused() throws Exception {
        // The unknown field zzz, with its unknown class and nested block, and the field odd must
        // be skipped, still yielding name=Ada.
        String text = "person={\n  zzz=some.Missing{\n    deep={\n      x=1\n    }\n  }\n  odd=3\n  name=Ada\n}\n";
        assertEquals("Ada", fromText(text, "person").name);
        assertThrows(GStreamException.class, () -> fromText(text, "other"));
    }

    @Test
    public void deepCopyAndCompare() throws Exception {
        Person p = Person.ada();
        // The copy is deep: even the byte array is a new instance.
        Person copy = (Person) GStreamableUtility.cloneGStreamableObj(p);
        assertNotSame(p, copy);
        assertNotSame(p.raw, copy.raw);
        assertEquals(p.toString(), copy.toString());
        GStreamable.ObjSaver<Person> saver = new GStreamable.ObjSaver<>(p);
        assertTrue(saver.equals(p));
        p.age++;
        // ObjSaver keeps a snapshot, so after age++ the live object no longer matches, while get()
        // still shows the saved age 36.
        assertFalse(saver.equals(p));
        assertEquals(36, saver.get().age);
    }

    @Test
    public void pipeAndBufferCopyEveryFieldIntoAnExistingObject() throws Exception {
        Person p = Person.ada();
        Person piped = new Person(), buffered = Person.named("old");
        GStreamableUtility.pipeObjects(p, piped);
        // doCopy takes the destination first. The target starts named "old", so every field must
        // be overwritten.
        GStreamable.GStreamableBuffer.doCopy(buffered, p);
        assertEquals(p.toString(), piped.toString());
        assertEquals(p.toString(), buffered.toString());
    }

    @Test
    public void aTreeMapMadeFromASortedMapKeepsItsOrder() {
        SortedMap<String, Integer> reversed = new TreeMap<>(Collections.reverseOrder());
        reversed.put("a", 1);
        reversed.put("b", 2);
        // The copy keeps the reverse comparator, so "b" comes first, and after put "c" does.
        GStreamable.TreeMapGStreamable<Object, Integer> copy = new GStreamable.TreeMapGStreamable<>(reversed);
        assertEquals("b", copy.firstKey());
        copy.put("c", 3);
        assertEquals("c", copy.firstKey());
    }

    @Test
    public void xmlModeWritesElements() throws Exception {
        Person p = Person.ada();
        p.extra.setProperty("k2", "a<b & caff\u00e8 \u20ac");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjWriter w = ObjWriter.createInstance(bytes);
        w.xmlMode();
        w.writeSingleObject("person", p);
        w.close();
        String xml = bytes.toString();
        assertTrue(xml.startsWith("<person>"), xml);
        assertTrue(xml.contains("<name>Ada</name>"), xml);
        // Parsing with DOM proves the output is well-formed and that the escaped < and & and the
        // non-ASCII characters round-trip. The byte array becomes hex element text, and the nested
        // object's class goes into a className attribute.
        Element person = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(bytes.toByteArray())).getDocumentElement();
        assertEquals("0102FF", person.getElementsByTagName("raw").item(0).getTextContent());
        Element extra = (Element) person.getElementsByTagName("extra").item(0);
        assertEquals("com.valmedex.util.GStreamable.GStreamable$PropertiesGStreamable", extra.getAttribute("className"));
        assertEquals("a<b & caff\u00e8 \u20ac", extra.getElementsByTagName("k2").item(0).getTextContent());
    }
}

/*
 * Tests a holder of HTML text that gives back plain text. Plain input comes back as typed, even
 * with markup characters. Paragraphs go at the start or end, as HTML or plain. The holder streams
 * through GStreamable without line breaks, and an editor maps onto it and writes its changes back.
 */
package com.valmedex.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.io.StringWriter;

import javax.swing.text.Document;

import org.junit.jupiter.api.Test;

import com.valmedex.swing.Gui;
import com.valmedex.util.GStreamable.GStreamable.GStreamableUtility;

public class StyledTextTest {

    @Test
    public void plainTextIsKeptAsTyped() {
        assertEquals("Hello world", new StyledText("Hello world", false).getText());
        assertEquals("a<b", new StyledText("a<b", false).getText());
        StyledText t = new StyledText("Hello world", false);
        t.appendParagraph("a<b", false, false);
        assertTrue(t.getText().endsWith("a<b"), t.getText());
        assertTrue(t.getText().startsWith("Hello world"), t.getText());
    }

    @Test
    public void paragraphsGoFirstOrLastAndHtmlAsGiven() {
        StyledText t = new StyledText();
        // A new, empty holder gives null, not an empty string.
        assertNull(t.getText());
        // The arguments after the text choose HTML or plain, then first or last. So "middle" comes
        // first, "first" then goes before it, and "x & y" goes after both.
        t.appendParagraph("middle", false, true);
        t.appendParagraph("<p><b>first</b></p>", true, true);
        t.appendParagraph("x & y", false, false);
        assertEquals("first\nmiddle\nx & y", t.getText().trim());
        assertTrue(t.getHtmlSource().contains("<b>first</b>"), t.getHtmlSource());
    }

    @Test
    public void streamedWithoutLineBreaksAndReadBack() throws Exception {
        StyledText t = new StyledText("one", false);
        t.appendParagraph("two", false, false);
        StringWriter w = new StringWriter();
        GStreamableUtility.writeToWriter(w, t, "text");
        // Reading into a holder that already holds "stale" must replace that text.
        StyledText back = new StyledText("stale", false);
        GStreamableUtility.readFromReader(new StringReader(w.toString()), back, "text");
        assertEquals(t.getText(), back.getText());
        assertFalse(back.getHtmlSource().contains("\n"), back.getHtmlSource());
    }

    @Test
    public void editorEditsTheText() throws Exception {
        StyledText t = new StyledText("Hello", false);
        // The editor is built and edited on the event thread, as Swing text components require.
        Gui.edt(() -> {
            StyledText.Editor editor = new StyledText.Editor(400, 300);
            editor.mapToStyledText(t);
            Document doc = editor.getEditor().getDocument();
            assertTrue(doc.getText(0, doc.getLength()).contains("Hello"));
            // The offset comes from the document's own text, which may hold more than "Hello"
            // before it.
            doc.insertString(doc.getText(0, doc.getLength()).indexOf("Hello") + 5, " world", null);
            // updateStyledText reports a change and writes it into the same holder passed to
            // mapToStyledText.
            assertTrue(editor.updateStyledText());
            assertSame(t, editor.getStyledText());
        });
        assertEquals("Hello world", t.getText().trim());
    }
}

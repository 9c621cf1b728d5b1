/*
 * Tests small public helpers: the message rule of JException, the text of a filter description
 * wrapper, a temporary copy of an application file, and IO hook adapters that return the values
 * they were built with.
 */
package com.valmedex.JSupPublic;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.valmedex.JSup.HistoricalData;
import com.valmedex.JSupPublic.JSupInterface.ApplicationFileAsTempFile;
import com.valmedex.JSupPublic.JSupInterface.HistEventFilter;
import com.valmedex.JSupPublic.JSupInterface.IOHookCodeCreatedInfo;
import com.valmedex.JSupPublic.JSupInterface.JException;

public class SmallHelpersTest {

    /**
     * An instance field, so each test gets a fresh folder.
     */
    @TempDir
    Path dir;

    @Test
    public void anEmptyMessageGivesTheCauses() {
        // An empty or null message falls back to the cause's message; a non-empty one is kept.
        assertEquals("x", new JException("", new IOException("x")).getMessage());
        assertEquals("x", new JException(null, new IOException("x")).getMessage());
        assertEquals("own", new JException("own", new IOException("x")).getMessage());
        // With no cause, the message stays as given, whether empty or null.
        assertEquals("", new JException("").getMessage());
        assertNull(new JException().getMessage());
    }

    @Test
    public void theWrapperShowsTheDescriptionOrTheError() {
        HistEventFilter failing = new HistEventFilter() {
            @Override public boolean match(HistoricalData.HistoricalDataEntry e) {return false;}
            @Override public String getDescription() {throw new IllegalStateException("e");}
        };
        HistEventFilter.FilterDescriptionWrapper w = new HistEventFilter.FilterDescriptionWrapper(failing);
        // When getDescription throws, the text is "#err:" followed by the exception's message.
        assertEquals("#err:e", w.toString());
        assertSame(failing, w.getFilter());
        HistEventFilter alarms = HistEventFilter.Alarms.makeAlarmFilter(new HistEventFilter.Rule[0]);
        assertEquals(alarms.getDescription(), new HistEventFilter.FilterDescriptionWrapper(alarms).toString());
        // This filter does not override setIncludeSignalEntries, and the call is rejected.
        assertThrows(UnsupportedOperationException.class, () -> failing.setIncludeSignalEntries(true));
    }

    @Test
    public void aTempFileIsValidUntilItIsGone() throws Exception {
        File f = Files.createFile(dir.resolve("copy.tmp")).toFile();
        // Built through an empty anonymous subclass; it is valid only while the file exists.
        ApplicationFileAsTempFile copy = new ApplicationFileAsTempFile(f, "cfg/copy.txt") {};
        assertTrue(copy.isValid());
        assertEquals(f, copy.getTempFile());
        assertTrue(f.delete());
        assertFalse(copy.isValid());
        assertNull(copy.getTempFile());
        // Deleting after the file is already gone still returns true, and the application path
        // stays available.
        assertTrue(copy.delete());
        assertEquals("cfg/copy.txt", copy.getApplicationPath());

        File g = Files.createFile(dir.resolve("other.tmp")).toFile();
        ApplicationFileAsTempFile other = new ApplicationFileAsTempFile(g, "other") {};
        // delete() removes the file from disk, after which getTempFile returns null.
        assertTrue(other.delete());
        assertFalse(g.exists());
        assertNull(other.getTempFile());
    }

    @Test
    public void ioHookAdaptersReportWhatTheyWereBuiltWith() {
        JSupInterface.TagRef tag = new ExternalCodeSupport.TagRefDummy();
        // The getters return the item, the read-only and write-only flags, the raw range 4 to 20
        // and the square-root flag given here.
        IOHookCodeCreatedInfo.N n = new IOHookCodeCreatedInfo.N.Adapter(tag, "%MW10", true, false, 4, 20, true);
        assertSame(tag, n.getTagRef());
        assertEquals("%MW10", n.getItem());
        assertTrue(n.isReadOnly() && !n.isWriteOnly() && n.isSquareRoot());
        assertEquals(4, n.getMinRaw());
        assertEquals(20, n.getMaxRaw());
        assertTrue(new IOHookCodeCreatedInfo.B.Adapter(tag, "%M1", false, true, true).isReversed());
        assertTrue(new IOHookCodeCreatedInfo.S.Adapter(tag, "%MB2", false, true).isWriteOnly());
    }
}

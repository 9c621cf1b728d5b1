/*
 * Tests support for user code running outside the host: application files are opened by
 * concatenating a directory prefix with a file name, the clock follows the system time, and dummy
 * tag references read fixed defaults while ignoring writes. The directory prefix is static state,
 * so it stays set after the test.
 */
package com.valmedex.JSupPublic;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.valmedex.JSupPublic.JSupInterface.JException;
import com.valmedex.JSupPublic.JSupInterface.ValueQuality.Q;

/** User code run outside the host reads its application files from the directory it sets. */
public class ExternalCodeSupportTest {

    /**
     * JUnit creates this directory before each test and deletes it afterwards.
     */
    @TempDir
    Path app;

    @Test
    public void filesAreReadFromTheDirectoryPrefix() throws Exception {
        Files.writeString(app.resolve("cfg.txt"), "speed=3");
        ExternalCodeSupport.setApplicationAppDir(app + "/");
        try (InputStream in = ExternalCodeSupport.getApplicationFileInputStream("cfg.txt")) {
            assertEquals("speed=3", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // A missing file raises JException whose message names the file.
        JException e = assertThrows(JException.class, () -> ExternalCodeSupport.getApplicationFileInputStream("missing.txt"));
        assertTrue(e.getMessage().contains("missing.txt"));
        // no separator is added
        ExternalCodeSupport.setApplicationAppDir(app.toString());
        // Without the trailing "/", the prefix and name join into a path inside the parent
        // directory that does not exist, so the read fails.
        assertThrows(JException.class, () -> ExternalCodeSupport.getApplicationFileInputStream("cfg.txt"));
        long t = ExternalCodeSupport.currentTimeMillis();
        assertTrue(Math.abs(System.currentTimeMillis() - t) < 1000);
    }

    @Test
    public void dummyTagsReadDefaultsAndIgnoreWrites() throws Exception {
        JSupInterface.TagRef tag = new ExternalCodeSupport.TagRefDummy();
        assertSame(Q.GOOD, tag.getValueQuality());
        // The write changes nothing: the value stays 0 and the quality GOOD.
        tag.write(5.0, Q.BAD_SENSOR);
        assertEquals(0, tag.doubleValue());
        assertSame(Q.GOOD, tag.getValueQuality());
        assertFalse(tag.arrayElements().iterator().hasNext());
        // An empty element list, yet any index still yields an element reference.
        assertNotNull(tag.arrayElement(99));
        JSupInterface.TagStructMemberRef member = new ExternalCodeSupport.TagStructMemberRefDummy();
        assertTrue(member.memberExists());
        assertEquals(0, member.getMemberIndex());
        assertSame(Q.GOOD, new ExternalCodeSupport.TagArrayRefDummy().getValueQuality());
    }
}

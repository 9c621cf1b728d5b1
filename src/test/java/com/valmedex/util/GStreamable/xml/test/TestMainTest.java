/*
 * Runs the XML Test program in a child JVM whose working directory is a temp directory, then
 * checks the file it writes. The text it writes is checked for two nested elements with their "<"
 * escaped as "&lt;".
 */
package com.valmedex.util.GStreamable.xml.test;

import static org.junit.jupiter.api.Assertions.*;

import com.valmedex.util.ChildJvm;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TestMainTest {

    @Test
    public void writesTwoEscapedElementsToFixedRelativePath(@TempDir Path dir) throws Exception {
        // The program writes to a fixed path, "c:/temp/prova.xml"; creating that path under the
        // temp directory lets a relative resolution land inside it.
        Files.createDirectories(dir.resolve("c:/temp"));
        ChildJvm c = ChildJvm.run(dir, "com.valmedex.util.GStreamable.xml.test.Test");
        assertEquals(0, c.exitCode(), c.err());
        String xml = Files.readString(dir.resolve("c:/temp/prova.xml"));
        // Splitting with limit -1 keeps trailing empty parts, so the number of parts minus 1
        // counts the occurrences: exactly 2.
        assertEquals(2, xml.split("<prova1>pippo &lt; ciao<prova2>topolino &lt; hello</prova2></prova1>", -1).length - 1, xml);
        assertFalse(xml.contains(" < "), xml);
    }
}

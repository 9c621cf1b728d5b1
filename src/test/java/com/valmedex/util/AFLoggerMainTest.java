/*
 * Runs AFLogger's own main in a separate JVM and compares its stderr line by line with the
 * expected demo output, including when muting starts and lines that name the calling method.
 */
package com.valmedex.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AFLoggerMainTest {

    @Test
    public void demoMutesTenthRepeatAndNamesCaller(@TempDir Path dir) throws Exception {
        ChildJvm c = ChildJvm.run(dir, "com.valmedex.util.AFLogger");
        assertEquals(0, c.exitCode());
        String m1 = "Messaggio 1", m2 = "Messaggio 2", caller = "com.valmedex.util.AFLogger.main: ";
        List<String> expected = new ArrayList<>(List.of(m1, m2, m1, m1, m1, m2, m1, m1, m1, m2, m1, m1,
                m1 + "ABC [MUTING]", m2 + "ABC", m2 + "qqq"));
        // Nine lines name the caller, and the tenth repeat is marked [MUTING].
        expected.addAll(Collections.nCopies(9, caller + m1));
        expected.addAll(List.of(caller + m1 + " [MUTING]", "Prova 'ciao' - 124", caller + "Prova 'ciao' - 124"));
        List<String> lines = c.err().lines().toList();
        for (String l : lines) assertTrue(l.matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d - .*"), l);
        // substring(22) drops the date prefix: 10 date characters, a space, 8 time characters and
        // " - " make 22.
        assertEquals(expected, lines.stream().map(l -> l.substring(22)).toList());
    }
}

/*
 * Runs MixerUtil's main in a separate JVM, expecting exit status 0 and output listing mixers, a
 * volume range and line counts; stderr serves as the failure message.
 */
package com.valmedex.util.mm;

import static org.junit.jupiter.api.Assertions.*;

import com.valmedex.util.ChildJvm;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MixerUtilMainTest {

    @Test
    public void listsMixersVolumeRangeAndLinesThenExits(@TempDir Path dir) throws Exception {
        ChildJvm c = ChildJvm.run(dir, "com.valmedex.util.mm.MixerUtil");
        assertEquals(0, c.exitCode(), c.err());
        String out = c.out();
        assertTrue(out.startsWith("mixer 0="), out);
        assertTrue(out.contains("\nmin=0.0, max=1.0\n*lines.length=0\n*lineInfo.length=1\n0)="), out);
    }
}

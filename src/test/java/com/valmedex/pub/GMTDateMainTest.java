/*
 * Runs GMTDate's main method in a child JVM set to UTC, then checks that it exits with status 0
 * and writes exactly two lines, both d=0, to standard error.
 */
package com.valmedex.pub;

import static org.junit.jupiter.api.Assertions.*;

import com.valmedex.util.ChildJvm;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class GMTDateMainTest {

    @Test
    public void demoFindsStringAndParsedDateEqual(@TempDir Path dir) throws Exception {
        ChildJvm c = ChildJvm.run(dir, "-Duser.timezone=UTC", "com.valmedex.pub.GMTDate");
        assertEquals(0, c.exitCode());
        assertEquals(List.of("d=0", "d=0"), c.err().lines().toList());
    }
}

/*
 * Checks that StdOutErrRedirection sends System.out, System.err and its own getOut stream into one
 * log file. A later instance zips the previous log under a logs folder and starts a fresh file.
 * When the log folder cannot be made, output stays on the console and is printed only once. Each
 * test puts the process-wide streams back in finally.
 */
package com.valmedex.pub;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class StdOutErrRedirectionTest {

    @Test
    public void logsStandardOutputToAFileAndZipsThePreviousOne(@TempDir File dir) throws Exception {
        // Kept so the replaced global streams can be restored even when an assertion fails.
        PrintStream out = System.out, err = System.err;
        try {
            StdOutErrRedirection first = new StdOutErrRedirection(dir, "app", "title");
            System.out.println("hello out");
            System.err.println("hello err");
            first.getOut().println("through getOut");
            String log = Files.readString(new File(dir, "app.out").toPath(), StandardCharsets.UTF_8);
            assertTrue(log.startsWith("["), log);
            assertTrue(log.contains("hello out\nhello err\nthrough getOut\n"), log);

            // A second instance with the same name archives the first run's log before writing
            // anew.
            new StdOutErrRedirection(dir, "app", "title");
            System.out.println("second run");
            File[] zips = new File(dir, "logs").listFiles((d, name) -> name.matches("app_.*\\.zip"));
            assertEquals(1, zips.length);
            try (ZipFile zip = new ZipFile(zips[0])) {
                String archived = new String(zip.getInputStream(zip.entries().nextElement()).readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(archived.contains("hello out"), archived);
            }
            String log2 = Files.readString(new File(dir, "app.out").toPath(), StandardCharsets.UTF_8);
            assertTrue(log2.contains("second run") && !log2.contains("hello out"), log2);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
    }

    @Test
    public void leavesOutputOnTheConsoleWhenTheLogFolderCannotBeMade(@TempDir File dir) throws Exception {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // A plain file stands where a directory is needed, so the logs folder under it cannot be
        // created.
        File file = new File(dir, "file");
        assertTrue(file.createNewFile());
        try {
            System.setOut(new PrintStream(console, true));
            // The preemptive timeout makes a hang in the constructor fail the test instead of
            // blocking it.
            assertTimeoutPreemptively(Duration.ofSeconds(5),
                    () -> new StdOutErrRedirection(new File(file, "logs"), "app", "title"));
            System.out.println("once");
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // Counts occurrences: "once\n" split with limit -1 gives two pieces, so a single print
        // yields 1 and a duplicated echo would yield 2.
        assertEquals(1, console.toString().split("once", -1).length - 1, console.toString());
    }
}

package com.valmedex.util;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A main class run in a JVM of its own, as the README's command line runs it: this JVM's class
 * path and its --add-exports and -D flags, in a given working directory.
 */
public final class ChildJvm {

    private final Process process;
    private final Path dir;

    private ChildJvm(Process process, Path dir) {
        this.process = process;
        this.dir = dir;
    }

    /** This JVM's class path. */
    public static String classPath() {
        return System.getProperty("java.class.path");
    }

    /**
     * Starts command (JVM options, the main class, its arguments) in dir; without a "-cp" among
     * them, this JVM's class path is used. Its output goes to the files out.txt and err.txt in dir.
     */
    public static ChildJvm start(Path dir, String... command) throws Exception {
        // The child runs the java launcher of this same Java installation, so it sees the same
        // runtime as the test.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        for (String a : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            // Only --add-exports and -D options are passed on; any other option this JVM was
            // started with is not given to the child.
            if (a.startsWith("--add-exports") || a.startsWith("-D")) cmd.add(a);
        }
        // Only an element exactly equal to "-cp" counts; a "-classpath" or "--class-path" among
        // the arguments still gets a second "-cp" added.
        if (!List.of(command).contains("-cp")) cmd.addAll(List.of("-cp", classPath()));
        cmd.addAll(List.of(command));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile());
        // Output goes to files rather than pipes, so a child that writes a lot never blocks on an
        // unread pipe. Each start in the same dir overwrites both files.
        pb.redirectOutput(dir.resolve("out.txt").toFile()).redirectError(dir.resolve("err.txt").toFile());
        return new ChildJvm(pb.start(), dir);
    }

    /** Runs command as {@link #start} does and waits for it to end. */
    public static ChildJvm run(Path dir, String... command) throws Exception {
        ChildJvm c = start(dir, command);
        // Called only to wait. Calling exitCode again once the process has ended returns at once.
        c.exitCode();
        return c;
    }

    public boolean isAlive() {
        return process.isAlive();
    }

    /** Waits up to 60 s for the JVM to end (killing it and failing after that) and returns its exit code. */
    public int exitCode() throws Exception {
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            // The process is killed and waited for before err.txt is read, so the file is
            // complete. fail throws, so exitValue is not reached.
            process.destroyForcibly().waitFor();
            fail("still running after 60 s; stderr: " + err());
        }
        return process.exitValue();
    }

    public String out() throws Exception {
        return Files.readString(dir.resolve("out.txt"));
    }

    public String err() throws Exception {
        return Files.readString(dir.resolve("err.txt"));
    }
}

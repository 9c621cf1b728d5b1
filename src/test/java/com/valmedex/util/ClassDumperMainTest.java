/*
 * Runs ClassDumper in a child JVM on a folder of empty class files to get the source of a class
 * table, then compiles that source and runs ClassDumperClassLoader with it on the class path.
 */
package com.valmedex.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ClassDumperMainTest {

    /** ClassDumper run on a folder holding Foo.class, Foo$Bar.class and a text file. */
    private static ChildJvm dump(Path dir) throws Exception {
        Path classes = Files.createDirectories(dir.resolve("classes"));
        // The files are empty because only their names count; the text file must not appear in the
        // output.
        for (String f : List.of("Foo.class", "Foo$Bar.class", "notes.txt")) Files.createFile(classes.resolve(f));
        // The arguments are the folder to scan and the package to give the class names.
        ChildJvm c = ChildJvm.run(dir, "com.valmedex.util.ClassDumper", classes.toString(), "com.valmedex.JSup");
        assertEquals(0, c.exitCode(), c.err());
        return c;
    }

    @Test
    public void dumperWritesTableNamingEachClassFile(@TempDir Path dir) throws Exception {
        String src = dump(dir).out();
        assertTrue(src.startsWith("package com.valmedex.JSup;"), src);
        assertTrue(src.contains("public static void classTranslateTableMain( ClassLoader loader )"), src);
        // The nested class keeps its $ name in Class.forName.
        assertTrue(src.contains("Class.forName(\"com.valmedex.JSup.Foo$Bar\");"), src);
        assertTrue(src.contains("Class.forName(\"com.valmedex.JSup.Foo\");"), src);
        assertFalse(src.contains("notes"), src);
    }

    @Test
    public void loaderRunsCompiledTableAndPrintsEachClassItRequests(@TempDir Path dir) throws Exception {
        Path table = Files.createDirectories(dir.resolve("table"));
        Path src = Files.writeString(table.resolve("ClassTranslateTable.java"), dump(dir).out());
        // The compiler returns 0 on success, and the class goes into the table folder.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", table.toString(), src.toString()));
        // An explicit -cp keeps ChildJvm from adding its own, and puts the compiled table ahead of
        // this JVM's class path.
        ChildJvm c = ChildJvm.run(dir, "-cp", table + File.pathSeparator + ChildJvm.classPath(),
                "com.valmedex.util.ClassDumperClassLoader");
        assertEquals(0, c.exitCode(), c.err());
        // Nothing but the start notice may reach stderr.
        assertEquals("starting...", c.err().strip());
        String out = c.out();
        // Each requested class appears as a line with its name twice.
        assertTrue(out.contains("com.valmedex.JSup.Foo$Bar com.valmedex.JSup.Foo$Bar\n"), out);
        assertTrue(out.contains("com.valmedex.JSup.Foo com.valmedex.JSup.Foo\n"), out);
    }
}

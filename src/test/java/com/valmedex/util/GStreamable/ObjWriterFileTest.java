/*
 * Covers the file side of ObjWriter and ObjReader. A confirmed write replaces the file and keeps
 * the old one as ".bak". An unconfirmed close keeps the old file. Compressed archives go to
 * "_zip", and grouped writes take effect only at the outermost end, all or nothing. save and read,
 * also used by FileMonitorTest, write or read one Person under the key "person"; scan reports the
 * key and match of each hit of parseArchiveFor.
 */
package com.valmedex.util.GStreamable;

import static org.junit.jupiter.api.Assertions.*;

import com.valmedex.util.GStreamable.GStreamable.GStreamableUtility;
import com.valmedex.util.GStreamable.ObjWriter.BackupableFileOutputStream;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ObjWriterFileTest {

    @TempDir
    File dir;

    @BeforeEach
    public void plainFiles() {
        // Each test starts uncompressed, because the setting is shared and some tests turn it on.
        GStreamableUtility.setCompressArchives(false);
    }

    private String path(String name) {
        return new File(dir, name).getPath();
    }

    /**
     * With confirm false the writer is closed unconfirmed, which leaves the file on disk
     * untouched.
     */
    static void save(String path, String name, boolean confirm) throws GStreamException {
        ObjWriter w = ObjWriter.createFileInstance(path);
        if (confirm) {
            w.writeSingleObjectAndClose("person", Person.named(name));
        } else {
            w.writeSingleObject("person", Person.named(name));
            w.close();
        }
    }

    static String read(String path) throws GStreamException {
        Person p = new Person();
        ObjReader.createFileInstance(path).parseSingleObjectAndClose("person", p);
        return p.name;
    }

    @Test
    public void crashSafeSave() throws Exception {
        String p = path("p.txt");
        save(p, "Ada", true);
        save(p, "Bob", true);
        assertEquals("Bob", read(p));
        // The confirmed replace of "Ada" by "Bob" kept "Ada" as ".bak".
        assertEquals("Ada", read(p + ".bak"));
        save(p, "Cy", false);
        // "Cy" was never confirmed: the file still reads "Bob", and no ".new" file is left.
        assertEquals("Bob", read(p));
        assertFalse(new File(p + ".new").exists());

        String a = path("a.txt"), b = path("b.txt");
        save(a, "A1", true);
        save(b, "B1", true);
        BackupableFileOutputStream.beginBackupableFileGroupWrite();
        save(a, "A2", true);
        save(b, "B2", true);
        // Ending the group with false drops both writes, so a and b still hold A1 and B1.
        BackupableFileOutputStream.endBackupableFileGroupWrite(false);
        assertEquals("A1", read(a));
        assertEquals("B1", read(b));

        GStreamableUtility.setCompressArchives(true);
        String z = path("z.txt");
        save(z, "Zed", true);
        // With compression on, only the "_zip" file is written, yet read and fileExists take the
        // plain name.
        assertTrue(new File(z + "_zip").exists());
        assertFalse(new File(z).exists());
        assertEquals("Zed", read(z));
        assertTrue(ObjReader.fileExists(z));
    }

    @Test
    public void aGroupIsKeptOnlyWhenEveryMemberAndEveryEndConfirms() throws Exception {
        String a = path("a.txt"), b = path("b.txt");
        List<String> seen = new ArrayList<>();
        BackupableFileOutputStream.beginBackupableFileGroupWrite();
        ObjWriter.createFileInstance(a).writeSingleObjectAndClose("person", Person.named("A1"), () -> seen.add("run"));
        save(b, "B1", true);
        assertEquals(List.of(), seen);
        // Inside a group a confirmed file appears only at the end, and its confirm action waits
        // until then.
        assertFalse(new File(a).exists());
        BackupableFileOutputStream.endBackupableFileGroupWrite(true);
        assertEquals(List.of("run"), seen);
        assertEquals("A1", read(a));
        assertEquals("B1", read(b));

        BackupableFileOutputStream.beginBackupableFileGroupWrite();
        save(a, "A2", true);
        // B2 is not confirmed, so the group keeps neither A2 nor B2 even though it ends with true.
        save(b, "B2", false);
        BackupableFileOutputStream.endBackupableFileGroupWrite(true);
        BackupableFileOutputStream.beginBackupableFileGroupWrite();
        BackupableFileOutputStream.beginBackupableFileGroupWrite();
        save(a, "A3", true);
        // The inner group ends with false, so the outer group's true keeps nothing: a and b still
        // hold A1 and B1.
        BackupableFileOutputStream.endBackupableFileGroupWrite(false);
        BackupableFileOutputStream.endBackupableFileGroupWrite(true);
        assertEquals("A1", read(a));
        assertEquals("B1", read(b));
        // An end with no open group throws an Error.
        assertThrows(Error.class, () -> BackupableFileOutputStream.endBackupableFileGroupWrite(true));
    }

    @Test
    public void theConfirmActionRunsOnceTheNewFileIsInPlace() throws Exception {
        String p = path("p.txt");
        save(p, "Ada", true);
        List<String> seen = new ArrayList<>();
        ObjWriter.createFileInstance(p).writeSingleObjectAndClose("person", Person.named("Bob"), () -> {
            try {
                // Reading inside the action gives "Bob", so the action runs after the new file is
                // in place.
                seen.add(read(p));
            } catch (GStreamException e) {
                seen.add(e.toString());
            }
        });
        assertEquals(List.of("Bob"), seen);
    }

    @Test
    public void switchingToCompressionReplacesThePlainFile() throws Exception {
        String p = path("p.txt");
        save(p, "Ada", true);
        GStreamableUtility.setCompressArchives(true);
        save(p, "Bob", true);
        assertFalse(new File(p).exists());
        assertEquals("Bob", read(p));
        assertEquals("Ada", read(p + ".bak"));
    }

    @Test
    public void missingFileAndNonFileConfirmAreRefused() {
        assertThrows(GStreamException.NotFound.class, () -> ObjReader.createFileInstance(path("none.txt")));
        ObjWriter w = ObjWriter.createInstance(new java.io.ByteArrayOutputStream());
        // confirm is refused on a writer that was not made for a file.
        assertThrows(GStreamException.class, () -> w.confirm());
    }

    /** The key:element hits of a scan; the receiver ends it at the limit-th hit. */
    private static List<String> scan(String path, String keyRegEx, String elementRegEx, int limit) throws Exception {
        List<String> found = new ArrayList<>();
        ObjReader r = ObjReader.createFileInstance(path);
        r.parseArchiveFor(new ObjReader.ElementUsageReceiver.Adapter() {
            public void gstreamUsedElement(String key, Matcher m) throws NoMoreForThisArchiveException {
                found.add(key + ":" + m.group());
                // With a limit of 0 the size never equals it after an add, so the scan runs to the
                // end.
                if (found.size() == limit)
                    throw new NoMoreForThisArchiveException();
            }
        }, keyRegEx, elementRegEx);
        r.close();
        return found;
    }

    @Test
    public void scanArchive() throws Exception {
        String p = path("p.txt");
        save(p, "Ada", true);
        // Only the key "name" matches, so the one hit is "name:Ada".
        assertEquals(List.of("name:Ada"), scan(p, "^name$", "A.a", 0));
    }

    @Test
    public void scanReachesNestedKeysAndStopsWhenTheReceiverHasEnough() throws Exception {
        String p = path("p.txt");
        ObjWriter.createFileInstance(p).writeSingleObjectAndClose("person", Person.ada());
        // scores, written before extra, gives "1" and then "5" from 1.5, and the second hit stops
        // the scan before k1 inside the extra properties is reached.
        assertEquals(List.of("scores:1", "scores:5"), scan(p, "^(k1|scores)$", "\\d", 2));
        assertEquals(List.of("k1:v1"), scan(p, "^k1$", "v.", 0));
    }
}

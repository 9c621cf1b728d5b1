/*
 * Checks FileMonitor against a file saved with ObjWriterFileTest.save. successfullyRead comes
 * first, then lock and unlock wrap any write. The monitor creates and removes a ".lock" file
 * beside the data file. It tells listeners when the date changes, and refuses a lock on a file
 * that changed since it was read or that is locked by another monitor or process.
 */
package com.valmedex.util.GStreamable;

import static org.junit.jupiter.api.Assertions.*;

import com.valmedex.util.ChildJvm;
import com.valmedex.util.GStreamable.GStreamable.GStreamableUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FileMonitorTest {

    @TempDir
    File dir;
    File file;

    @BeforeEach
    public void savedFile() throws Exception {
        // Plain files, so the monitored path is the file written, not a "_zip" copy.
        GStreamableUtility.setCompressArchives(false);
        file = new File(dir, "p.txt");
        ObjWriterFileTest.save(file.getPath(), "Ada", true);
        // Back-dated by 10 s, so moving the date forward 5 s later still gives a date that differs
        // from the one read and is not in the future.
        assertTrue(file.setLastModified(file.lastModified() - 10000));
    }

    @Test
    public void watchSavedFileWithLock() throws Exception {
        // A 20 ms check interval lets the listener hear the date change well within the 5 s wait.
        FileMonitor m = new FileMonitor(file.getPath(), 20);
        try {
            CountDownLatch updated = new CountDownLatch(1);
            m.addFileUpdatedEventListener((monitor, oldDate) -> updated.countDown());
            File lockFile = new File(file.getPath() + ".lock");
            // Records the current date as read; lock compares against it.
            m.successfullyRead();
            m.lock();
            assertTrue(lockFile.exists());
            m.unlock();
            assertFalse(lockFile.exists());
            assertTrue(file.setLastModified(file.lastModified() + 5000));
            assertTrue(updated.await(5, TimeUnit.SECONDS));
            assertTrue(m.isModified());
            // The date moved after successfullyRead, so locking now throws LockOnModifiedFile.
            assertThrows(FileMonitor.LockOnModifiedFile.class, m::lock);
        } finally {
            m.close();
        }
    }

    @Test
    public void writingRequiresTheLockAndAConfirmedWriteIsNotAModification() throws Exception {
        // The long interval leaves the test to the monitor's own record of its write, not to a
        // periodic check.
        FileMonitor m = new FileMonitor(file.getPath(), 60000);
        try {
            m.successfullyRead();
            // Asking for a writer without holding the lock throws an Error.
            assertThrows(Error.class, m::getObjWriter);
            m.lock();
            m.getObjWriter().writeSingleObjectAndClose("person", Person.named("Bob"));
            m.unlock();
            assertEquals("Bob", ObjWriterFileTest.read(file.getPath()));
            m.lock(); // no LockOnModifiedFile: the monitor knows the new date
            m.unlock();
        } finally {
            m.close();
        }
    }

    @Test
    public void aFileLockedByAnotherMonitorIsALockFailure() throws Exception {
        FileMonitor m = new FileMonitor(file.getPath(), 60000);
        FileMonitor other = new FileMonitor(file.getPath(), 60000);
        try {
            m.successfullyRead();
            other.successfullyRead();
            m.lock();
            assertThrows(FileMonitor.LockFailure.class, other::lock);
            // A refused monitor is left unlocked and keeps nothing.
            assertFalse(other.isLocked());
            // the failed attempt leaves the lock to m: another program is still refused
            ChildJvm c = ChildJvm.run(dir.toPath(), OtherProgram.class.getName(), file.getPath() + ".lock");
            // The child JVM prints "refused" when its tryLock on the ".lock" file gets nothing;
            // stderr is shown if it fails.
            assertEquals("refused", c.out(), c.err());
            m.unlock();
            other.lock();
            other.unlock();
        } finally {
            m.close();
            other.close();
        }
    }

    /** Run in a JVM of its own: tries to lock the file given, as another copy of the program does. */
    public static class OtherProgram {
        public static void main(String[] args) throws Exception {
            try (FileOutputStream s = new FileOutputStream(args[0])) {
                // tryLock returns null when another process holds the lock.
                System.out.print(s.getChannel().tryLock() != null ? "locked" : "refused");
            }
        }
    }
}

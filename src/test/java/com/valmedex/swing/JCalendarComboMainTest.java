package com.valmedex.swing;

import static org.junit.jupiter.api.Assertions.*;

import com.valmedex.util.ChildJvm;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class JCalendarComboMainTest {

    /** The demo's dialog, on this JVM's display, closed with Enter as a user does. */
    @Test
    public void enterConfirmsDialogPrintsDateAndExits(@TempDir Path dir) throws Exception {
        // The demo runs in a JVM of its own with an English locale, so its dialog appears on this
        // display and the test JVM's default locale does not affect it.
        ChildJvm c = ChildJvm.start(dir, "-Duser.language=en", "-Duser.country=US", "com.valmedex.swing.JCalendarCombo");
        Robot robot = new Robot();
        // Enter until the dialog has shown and taken it; a press before that reaches no window.
        for (int i = 0; i < 100 && c.isAlive(); i++) {
            robot.delay(300);
            robot.keyPress(KeyEvent.VK_ENTER);
            robot.keyRelease(KeyEvent.VK_ENTER);
        }
        // The child's stderr is the message, so a failure shows what it printed.
        assertEquals(0, c.exitCode(), c.err());
        assertTrue(c.err().startsWith("testDate="), c.err());
    }
}

/*
 * Tests that a scheduler event or task built from the public API reports its id and texts and
 * registers with the shared scheduler.
 */
package com.valmedex.JSupPublic;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.valmedex.JSupPublic.JSupInterface.EventForScheduler;
import com.valmedex.JSupPublic.JSupInterface.JException;
import com.valmedex.JSupPublic.JSupInterface.SimpleTaskAnyRunnable;

/** Registrations reach the host stand-in's shared scheduler. */
public class SchedulerRegistrationTest {

    @Test
    public void anEventFiresOnlyOnceRegistered() throws Exception {
        EventForScheduler ev = new EventForScheduler.Simple("shiftEnd", "End of shift");
        assertEquals("shiftEnd", ev.getEventId());
        assertEquals("End of shift", ev.getLocDescription());
        // Firing before register() fails with a JException; after it, the same call succeeds.
        assertThrows(JException.class, ev::fireEvent);
        ev.register();
        ev.fireEvent();
    }

    @Test
    public void aTaskSplitsItsSlashSeparatedPath() throws Exception {
        SimpleTaskAnyRunnable task = new SimpleTaskAnyRunnable("purge", "a/b", "Purge old data") {
            @Override public void runTask() {}
        };
        // The path "a/b" is split at each slash into tree levels.
        assertArrayEquals(new String[] {"a", "b"}, task.getTreePath());
        assertEquals("purge", task.getId());
        assertEquals("Purge old data", task.toString());
        task.register();
    }
}

/*
 * Exercises AFProgressMonitor: a dialog that pops up only for slow work, note updates, closing,
 * modal use on the event thread, and AFProgressMonitorInputStream counting bytes and stopping when
 * cancel is clicked.
 */
package com.valmedex.util;

import static com.valmedex.swing.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dialog;
import java.io.ByteArrayInputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JLabel;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

public class AFProgressMonitorTest {

    @Test
    public void slowWorkPopsTheDialogUpUntilClosed() throws Exception {
        AFProgressMonitor m = new AFProgressMonitor(null, "Working", "step", 0, 100);
        // Forty steps of 25 ms each give about a second of slow progress, enough for the dialog to
        // appear.
        for (int i = 1; i <= 40; i++) {
            m.setProgress(i);
            Thread.sleep(25);
        }
        Dialog d = m.getDialog();
        assertTrue(d.isShowing());
        m.setNote("later");
        assertNotNull(showing(JLabel.class, l -> "later".equals(l.getText())));
        m.close();
        settle();
        assertTrue(m.isClosed());
        assertFalse(d.isShowing());
        // After close, show brings no dialog back.
        m.show();
        assertNull(m.getDialog());
    }

    @Test
    public void workSoonDoneShowsNoDialog() throws Exception {
        AFProgressMonitor m = new AFProgressMonitor(null, "Working", null, 0, 100);
        // Half done at once and 90 % after 600 ms: no dialog is expected.
        m.setProgress(50);
        Thread.sleep(600);
        m.setProgress(90);
        assertNull(m.getDialog());
    }

    @Test
    public void runOnTheEventThreadTheWorkRunsUnderTheModalDialog() throws Exception {
        AFProgressMonitor m = new AFProgressMonitor(null, "Working", null, 0, 0);
        AtomicBoolean shownMeanwhile = new AtomicBoolean();
        // The work runs while the modal dialog shows and has to close it itself, or showAndRun
        // would stay blocked.
        edt(() -> m.showAndRun(() -> {
            shownMeanwhile.set(m.getDialog().isShowing());
            m.close();
        }));
        assertTrue(shownMeanwhile.get());
        assertTrue(m.isClosed());
    }

    @Test
    public void aStreamReportsItsBytesAndStopsOnCancel() throws Exception {
        AFProgressMonitorInputStream in = new AFProgressMonitorInputStream(null, "Reading", new ByteArrayInputStream(new byte[1000]));
        AFProgressMonitor m = in.getProgressMonitor();
        // The maximum is the stream's 1000 available bytes.
        assertEquals(1000, m.getMaximum());
        assertEquals(100, in.read(new byte[100]));
        in.read();
        in.skip(99);
        // 100 + 1 + 99 = 200 bytes.
        assertEquals(200, m.getProgress());
        assertFalse(m.isCanceled());

        m.setCancellable(true);
        m.show();
        clickLater(UIManager.getString("OptionPane.cancelButtonText"));
        // This waits up to 100 × 20 ms = 2 s for the cancel click to register.
        for (int i = 0; i < 100 && !m.isCanceled(); i++) Thread.sleep(20);
        InterruptedIOException e = assertThrows(InterruptedIOException.class, in::read);
        // After cancel, read throws and reports 201 bytes transferred.
        assertEquals(201, e.bytesTransferred);
        in.close();
        settle();
        assertTrue(m.isClosed());
    }
}

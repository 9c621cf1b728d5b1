/*
 * Tests the cache-file editor's Swing dialogs from the JUnit thread. Every component access goes
 * through edt, which runs the call on the event dispatch thread and hands back its result. The
 * test writes a cache file of three values and opens it through the editor's file chooser. It then
 * checks the table, deletes one row and saves twice: once answering No to the overwrite prompt,
 * and once to a new file. Dialogs are found by polling the showing windows, because modal dialogs
 * open and close on their own schedule. Buttons are pressed later on the event thread, so a modal
 * dialog does not block the test thread.
 */
package com.valmedex.JSupRtLib.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the editor's dialogs on the event dispatch thread; needs a display (Xvfb). */
class JValueCacheEditorTest {
	@TempDir
	File dir;

	/**
	 * Runs c on the event dispatch thread and waits for it. The one-element list carries the
	 * result out of the lambda. A checked exception is wrapped in RuntimeException, which
	 * invokeAndWait reports to the caller as an InvocationTargetException.
	 */
	private static <T> T edt(Callable<T> c) throws Exception {
		List<T> result = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.add(c.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return result.get(0);
	}

	/**
	 * Depth-first search for the first component of type under root, in child order. It returns
	 * null if nothing matches. A non-null actionCommand is compared through a cast to
	 * AbstractButton, so pass one only for button types.
	 */
	private static <T extends Component> T find(Container root, Class<T> type, String actionCommand) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && (actionCommand == null || actionCommand.equals(((AbstractButton) c).getActionCommand())))
				return type.cast(c);
			if (c instanceof Container) {
				T t = find((Container) c, type, actionCommand);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/** the component of type in a showing window, once there is one */
	private static <T extends Component> T showing(Class<T> type) throws Exception {
		// Polls every 20 ms for up to 5 seconds. A component counts only while both its window and
		// the component itself are showing, so a hidden chooser or pane left in a window is
		// skipped.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			T found = edt(() -> {
				for (Window w : Window.getWindows()) {
					T t = w.isShowing() ? find(w, type, null) : null;
					if (t != null && t.isShowing())
						return t;
				}
				return null;
			});
			if (found != null)
				return found;
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	/** clicks the button later, as its action may open a modal dialog */
	private static void click(Container root, String actionCommand) throws Exception {
		// The lookup runs on the event thread, but the click is only queued. doClick on an action
		// that opens a modal dialog would not return until that dialog closes.
		AbstractButton button = edt(() -> find(root, AbstractButton.class, actionCommand));
		SwingUtilities.invokeLater(button::doClick);
	}

	private static void choose(File file) throws Exception {
		JFileChooser chooser = showing(JFileChooser.class);
		edt(() -> {
			chooser.setSelectedFile(file);
			// approveSelection acts as pressing the chooser's approve button, which closes the
			// chooser with this file.
			chooser.approveSelection();
			return null;
		});
	}

	private static void answer(int option) throws Exception {
		JOptionPane pane = showing(JOptionPane.class);
		edt(() -> {
			// Setting the value closes a dialog built by JOptionPane's show methods, as if the
			// button with that option had been pressed.
			pane.setValue(option);
			return null;
		});
	}

	private static void write(File file, JValues.CachedJValue... jvs) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			// The leading long is the header length, counting its own 8 bytes, so this file has no
			// further header bytes.
			out.writeLong(8);
			for (JValues.CachedJValue jv : jvs)
				jv.writeTo(out);
		}
	}

	private static List<JValues.CachedJValue> read(File file) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
		// Skips whatever header follows the 8-byte length. With the 8 written by write, it skips
		// nothing.
		in.skipBytes((int) in.readLong() - 8);
		List<JValues.CachedJValue> jvs = new ArrayList<>();
		// available() on a byte-array stream is the exact number of bytes left, so records are
		// read until the file ends.
		while (in.available() > 0)
			jvs.add(new JValues.CachedJValue(in));
		return jvs;
	}

	@Test
	void loadDeleteAndSaveACacheFile() throws Exception {
		JValues.CachedJValue a = new JValues.CachedJValue("T1", new Date(1000000), 1);
		JValues.CachedJValue b = new JValues.CachedJValue("T2", new Date(2000000), 2);
		JValues.CachedJValue c = new JValues.CachedJValue("T3", new Date(3000000), 3);
		File file = new File(dir, "000000000001000.jvalues");
		write(file, a, b, c);

		JValueCacheEditor editor = edt(() -> new JValueCacheEditor(null));
		// buildAndShow runs on a thread of its own. The test later expects that thread to end once
		// the window closes.
		Thread shown = new Thread(editor::buildAndShow);
		shown.start();
		// A showing table means the editor window is up before its buttons are looked up.
		showing(JTable.class);
		click(editor, "browseAndloadCacheFile");
		choose(file);
		JTable table = edt(() -> find(editor, JTable.class, null));
		assertEquals(3, (int) edt(table::getRowCount));
		// Rows keep the file's order, and column 1 holds the id, so row 1 is b.
		assertEquals("T2", edt(() -> table.getValueAt(1, 1)));
		// the date column shows date and time
		assertEquals(DateFormat.getDateTimeInstance().format(a.getDatetime()),
			edt(() -> ((JLabel) table.prepareRenderer(table.getCellRenderer(0, 0), 0, 0)).getText()));

		// nothing selected: an error, and nothing is deleted
		click(editor, "deleteJValue");
		// With no row selected the delete shows a message, which OK dismisses.
		answer(JOptionPane.OK_OPTION);
		assertEquals(3, (int) edt(table::getRowCount));
		edt(() -> {
			// Selects row 1, the value b, for the next delete.
			table.setRowSelectionInterval(1, 1);
			return null;
		});
		click(editor, "deleteJValue");
		assertEquals(2, (int) edt(table::getRowCount));

		// saving over a file asks first: No leaves it as it was
		click(editor, "saveCacheFile");
		choose(file);
		// The file chooser picked the existing file, so a prompt appears. Answering No leaves the
		// file as write made it, with a, b and c.
		answer(JOptionPane.NO_OPTION);
		assertEquals(List.of(a, b, c), read(file));

		File saved = new File(dir, "saved.jvalues");
		click(editor, "saveCacheFile");
		choose(saved);
		// The new file still brings up a dialog, answered with OK. The saved content is the two
		// rows left after the delete.
		answer(JOptionPane.OK_OPTION);
		assertEquals(List.of(a, c), read(saved));

		// Queues a window-closing event on the event thread, as the user closing the window would.
		SwingUtilities.invokeLater(() -> editor.dispatchEvent(new WindowEvent(editor, WindowEvent.WINDOW_CLOSING)));
		// Waits at most 5 s for buildAndShow to return, then checks that the window was disposed.
		shown.join(5000);
		assertFalse(shown.isAlive());
		assertTrue(edt(() -> !editor.isDisplayable()));
	}
}

package com.valmedex.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * What the Swing tests do as a user would: run on the event dispatch thread, find a component in
 * the showing windows, press keys, click.
 */
public final class Gui {

    private Gui() {
    }

    public interface Action {
        void run() throws Exception;
    }

    /** Runs a on the event dispatch thread and waits; what it throws is thrown here. */
    public static void edt(Action a) throws Exception {
        call(() -> {
            a.run();
            return null;
        });
    }

    /** Runs c on the event dispatch thread and returns its result. */
    public static <T> T call(Callable<T> c) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        // Exceptions are caught on the event dispatch thread and rethrown here. An Error such as a
        // failed assertion is not caught and reaches this thread wrapped by invokeAndWait. Called
        // on the event dispatch thread itself, invokeAndWait throws, so call and edt must not
        // nest.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(c.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) throw failure.get();
        return result.get();
    }

    /** Shows c alone in a frame; to be called on the event dispatch thread. */
    public static <T extends Component> T inFrame(T c) {
        JFrame f = new JFrame();
        f.add(c);
        f.pack();
        f.setVisible(true);
        return c;
    }

    /** Disposes every window, so that the next test finds only its own. */
    public static void disposeWindows() throws Exception {
        edt(() -> {
            for (Window w : Window.getWindows()) w.dispose();
        });
    }

    /** Lets the event dispatch thread run the tasks queued so far (twice: queued tasks queue more). */
    public static void settle() throws Exception {
        edt(() -> {
        });
        edt(() -> {
        });
    }

    /** The first component of class k in c (c included) for which p holds, or null. */
    public static <T> T find(Component c, Class<T> k, Predicate<? super T> p) {
        // Depth first, parent before children, in component order.
        if (k.isInstance(c) && p.test(k.cast(c))) return k.cast(c);
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T t = find(child, k, p);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Waits up to 5 s for a showing window holding such a component. */
    public static <T> T showing(Class<T> k, Predicate<? super T> p) throws Exception {
        // 100 tries 50 ms apart make the 5 s; the search runs on the event dispatch thread.
        for (int i = 0; i < 100; i++) {
            T t = call(() -> {
                for (Window w : Window.getWindows()) {
                    // Window.getWindows still lists disposed windows, so only showing ones are
                    // searched.
                    T found = w.isShowing() ? find(w, k, p) : null;
                    if (found != null) return found;
                }
                return null;
            });
            if (t != null) return t;
            Thread.sleep(50);
        }
        throw new AssertionError("no showing " + k.getSimpleName());
    }

    public static <T> T showing(Class<T> k) throws Exception {
        return showing(k, t -> true);
    }

    /** Clicks the showing button with this text, without waiting for what the click opens. */
    public static void clickLater(String text) throws Exception {
        AbstractButton b = showing(AbstractButton.class, x -> text.equals(x.getText()));
        // invokeLater, so a modal dialog opened by the click does not block the test thread.
        SwingUtilities.invokeLater(b::doClick);
    }

    /** A key pressed (and typed, for characters) on c, as the keyboard sends it. */
    public static void key(Component c, int code, int modifiers) throws Exception {
        // Only KEY_PRESSED is dispatched, with CHAR_UNDEFINED; settle then runs what the key's
        // handlers queued.
        edt(() -> c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED)));
        settle();
    }

    public static void key(Component c, int code) throws Exception {
        key(c, code, 0);
    }

    /** A left click at p on c: press, release and click. */
    public static void click(Component c, Point p, int modifiers) throws Exception {
        edt(() -> {
            // BUTTON1_DOWN_MASK is added to the given modifiers, and the click count is 1.
            for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
                c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers | InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1));
        });
        settle();
    }
}

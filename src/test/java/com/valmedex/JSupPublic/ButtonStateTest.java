/*
 * Tests a button state machine whose state is kept in the "buttonState" variable of a graphic
 * object, so one button instance can serve many objects. The first test walks press, exit,
 * re-enter and release into the timed TRIGGERED state, which falls back to ENTERED. The second
 * test covers leaving after the trigger, a press cancelling that timeout, releases that do not
 * trigger, and a corrupt stored state.
 */
package com.valmedex.JSupPublic;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;

import org.junit.jupiter.api.Test;

import com.valmedex.JSup.Graph;
import com.valmedex.JSupPublic.JSupInterface.ButtonState;
import com.valmedex.JSupPublic.JSupInterface.ButtonState.State;
import com.valmedex.JSupPublic.JSupInterface.JException;

/** The test plays the host: a graphic object of the stand-in holds the "buttonState" variable. */
public class ButtonStateTest {

    private final ButtonState button = new ButtonState() {
        @Override public Paint getPaintForState(State s) throws JException {
            if (s == State.NORMAL) throw new JException("no paint");
            return s == State.PRESSED ? Color.RED : Color.GRAY;
        }
    };

    private static Graph.GObj obj() {
        return new Graph.GObj("btn", new Rectangle(0, 0, 20, 10), null);
    }

    /**
     * Polls every 20 ms, at most 100 times (about 2 s), and returns whatever state it finds then,
     * even if it is still s.
     */
    private State waitWhile(Graph.GObj o, State s) throws Exception {
        for (int i = 0; i < 100 && button.getState(o) == s; i++) Thread.sleep(20);
        return button.getState(o);
    }

    @Test
    public void aPressReleasedWhileArmedTriggersAndThenReturnsToEntered() throws Exception {
        Graph.GObj o = obj();
        assertNull(button.getPaint(o));
        button.pressed(o);
        assertSame(State.PRESSED, button.getState(o));
        assertSame(Color.RED, button.getPaint(o));
        button.exit(o);
        assertSame(State.PRESSED_NOT_ARMED, button.getState(o));
        button.enter(o);
        assertSame(State.PRESSED, button.getState(o));
        // The triggered state must last at least 450 ms under the default timeout before it
        // returns to ENTERED.
        long t0 = System.currentTimeMillis();
        assertTrue(button.released(o, true));
        assertSame(State.TRIGGERED, button.getState(o));
        assertSame(State.ENTERED, waitWhile(o, State.TRIGGERED));
        assertTrue(System.currentTimeMillis() - t0 >= 450);
        button.exit(o);
        assertSame(State.NORMAL, button.getState(o));
    }

    @Test
    public void leavingAfterTheTriggerEndsNormalAndAPressCancelsTheTimeout() throws Exception {
        // JUnit builds a new test instance per test, so this 100 ms timeout affects only this
        // test's button.
        button.setTriggeredTimeout(100);
        Graph.GObj o = obj();
        button.pressed(o);
        assertTrue(button.released(o, true));
        button.exit(o);
        assertSame(State.TRIGGERED_BUT_EXITED, button.getState(o));
        assertSame(State.NORMAL, waitWhile(o, State.TRIGGERED_BUT_EXITED));

        // The second press comes while TRIGGERED; after 300 ms, three times the timeout, the state
        // must still be PRESSED.
        button.pressed(o);
        button.released(o, true);
        button.pressed(o);
        Thread.sleep(300);
        assertSame(State.PRESSED, button.getState(o));
        // A release passed false returns false and goes to NORMAL, and a release from NORMAL also
        // returns false.
        assertFalse(button.released(o, false));
        assertSame(State.NORMAL, button.getState(o));
        assertFalse(button.released(o, true));
        // An unknown stored name must fail with IllegalArgumentException when the state is read.
        o.setVar("buttonState", "nonsense");
        assertThrows(IllegalArgumentException.class, () -> button.getState(o));
    }
}

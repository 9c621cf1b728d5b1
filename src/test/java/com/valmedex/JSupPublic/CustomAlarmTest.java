/*
 * Tests that a CustomAlarm.Base keeps a single listener and calls it only when setAlarmState
 * actually changes the state, passing the alarm itself.
 */
package com.valmedex.JSupPublic;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import com.valmedex.JSupPublic.JSupInterface.CustomAlarm;
import com.valmedex.JSupPublic.JSupInterface.CustomAlarmListener;

public class CustomAlarmTest {

    private static class Alarm extends CustomAlarm.Base {
        @Override public String getAlarmSuffix() {return "A";}
        @Override public String getAlarmDescription() {return "alarm A";}
        @Override public boolean isAlarmActive() {return false;}
        @Override public void tagChanged(Object tag) {}
        @Override public void init(Object tag) {}
        /**
         * Exposes the protected setAlarmState to the test.
         */
        void set(boolean on) {setAlarmState(on);}
    }

    @Test
    public void theOneListenerHearsOnlyRealChanges() {
        Alarm a = new Alarm();
        List<String> heard = new CopyOnWriteArrayList<>();
        CustomAlarmListener first = c -> heard.add("first"), second = c -> heard.add("second " + c.getAlarmSuffix());
        // No listener yet, so this call reaches nobody.
        a.set(false);
        a.addAlarmListener(first);
        // false to true is heard once; the repeated true at the next line is not a change and is
        // not heard.
        a.set(true);
        a.set(true);
        // adding replaces the listener; removing another one keeps it
        a.addAlarmListener(second);
        a.removeAlarmListener(first);
        // true to false reaches only the replacing listener, which gets this alarm, hence "second
        // A".
        a.set(false);
        a.removeAlarmListener(second);
        // With the listener removed, this change is heard by no one.
        a.set(true);
        assertEquals(List.of("first", "second A"), heard);
    }
}

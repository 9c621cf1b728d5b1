/*
 * Tests calls to a controller registered under the prefix "INF:". Each call sends one text line
 * per target, and the int and string variants wait for a reply. The replies are set once for the
 * class and the received-line log is shared, so each test checks only the lines added after its
 * own starting count.
 */
package com.valmedex.JSupPublic;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.valmedex.JSup.vantage.InfusionImportDefinition;
import com.valmedex.JSupPublic.JSupInterface.Infusion;
import com.valmedex.JSupPublic.JSupInterface.JException;

/** The test plays the host: an import definition added under the prefix "INF:" stands in for the controller. */
public class InfusionTest {

    private static final InfusionImportDefinition controller = new InfusionImportDefinition("INF:");

    @BeforeAll
    static void host() {
        // A reply is awaited for at most 100 ms before the call fails.
        controller.setTimeout(100);
        controller.setReply("Pump", "getSpeed", "42");
        controller.setReply("Pump", "getName", "P-101");
        controller.setReply("Pump", "getMode", "auto");
        InfusionImportDefinition.addDefinition(controller);
    }

    /**
     * A view of the lines received after the first n, so lines from earlier tests are ignored.
     */
    private static List<String> linesSince(int n) {
        List<String> l = controller.getReceivedLines();
        return l.subList(n, l.size());
    }

    @Test
    public void invocationsReturnTheControllersReply() throws Exception {
        int n = controller.getReceivedLines().size();
        assertEquals(42, Infusion.invokeIntMethod("INF:pump7", "Pump", "getSpeed", 1, "x").getValue());
        assertEquals("P-101", Infusion.invokeStringMethod("INF:pump7", "Pump", "getName").getValue());
        // Each call becomes one line: the target, then Class.method, then the arguments joined by
        // commas.
        assertEquals(List.of("INF:pump7 Pump.getSpeed(1,x)", "INF:pump7 Pump.getName()"), linesSince(n));
    }

    @Test
    public void noReplyInTimeOrNoNumberIsAJException() throws Exception {
        Infusion.InvokeIntValue silent = Infusion.invokeIntMethod("INF:pump7", "Pump", "getFlow");
        long t0 = System.currentTimeMillis();
        // The wait happens in getValue, not in the invoke call. With no reply set for getFlow, it
        // fails after the 100 ms timeout, which the 90 ms bound checks with some slack.
        assertThrows(JException.class, silent::getValue);
        assertTrue(System.currentTimeMillis() - t0 >= 90);
        assertThrows(JException.class, () -> Infusion.invokeStringMethod("INF:pump7", "Pump", "getFlow").getValue());
        // The reply "auto" is not an int.
        assertThrows(JException.class, () -> Infusion.invokeIntMethod("INF:pump7", "Pump", "getMode").getValue());
        // A prefix with no definition fails at the invoke call itself.
        assertThrows(JException.class, () -> Infusion.invokeIntMethod("OTHER:pump7", "Pump", "getSpeed"));
    }

    @Test
    public void writesAndCallsWithoutReplyReachEveryTarget() throws Exception {
        int n = controller.getReceivedLines().size();
        Infusion.taskWrite("INF:task1");
        Infusion.taskWrite("INF:task2", "HOLD");
        Infusion.buttonPressAndRelease("INF:btn3;INF:btn4");
        Infusion.invokeMethod("INF:a;INF:b", "Pump", "start", 5);
        // taskWrite with no value sends RELEASE. A ';'-separated target list gives one line per
        // target, in list order.
        assertEquals(List.of("INF:task1 TASK=RELEASE", "INF:task2 TASK=HOLD", "INF:btn3 BTN", "INF:btn4 BTN",
                "INF:a Pump.start(5)", "INF:b Pump.start(5)"), linesSince(n));
    }
}

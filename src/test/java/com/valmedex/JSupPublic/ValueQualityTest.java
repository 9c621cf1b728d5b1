/*
 * Tests quality codes: picking the worst of several sources, looking codes up by byte value and by
 * display name, their flags, and qualities made conditionally or held constant.
 */
package com.valmedex.JSupPublic;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.valmedex.JSupPublic.JSupInterface.JException;
import com.valmedex.JSupPublic.JSupInterface.ValueQuality;
import com.valmedex.JSupPublic.JSupInterface.ValueQuality.Q;
import com.valmedex.JSupPublic.JSupInterface.ValueQuality.Util;

public class ValueQualityTest {

    @Test
    public void theWorstQualityIsTheLowestCode() throws Exception {
        // COMM_FAILURE wins over TIMEOUT and GOOD; an empty list gives GOOD.
        assertSame(Q.COMM_FAILURE, Util.getWorstQuality(Q.GOOD, Q.TIMEOUT, Q.COMM_FAILURE));
        assertSame(Q.GOOD, Util.getWorstQuality(new Q[0]));
        ValueQuality failing = new ValueQuality() {
            @Override public Q getValueQuality() throws JException {throw new JException("unreadable");}
            @Override public void setValueQuality(Q q) {}
        };
        ValueQuality.VQVariable v = new ValueQuality.VQVariable();
        // A source whose getter throws is skipped rather than failing the call, leaving GOOD.
        assertSame(Q.GOOD, Util.getWorstQuality(v, failing));
        v.setValueQuality(Q.CANT_WRITE);
        // TIMEOUT wins over CANT_WRITE, so its code is the lower of the two.
        assertSame(Q.TIMEOUT, Util.getWorstQuality(v, failing, new ValueQuality.VQConstant(Q.TIMEOUT)));
    }

    @Test
    public void codesNamesAndGoodness() throws Exception {
        assertSame(Q.GOOD, Q.forQValue((byte) 0x7F));
        // A byte with no quality gives null. forName matches the display name, not the constant
        // name.
        assertNull(Q.forQValue((byte) 2));
        assertSame(Q.BAD_SENSOR, Q.forName("BadSensor"));
        assertNull(Q.forName("BAD_SENSOR"));
        // Being good and being persisted are separate flags: WRITE_PENDING is good but not
        // persisted, while CANT_WRITE is persisted.
        assertTrue(Q.WRITE_PENDING.isGood());
        assertFalse(Q.TIMEOUT.isGood());
        assertTrue(Q.CANT_WRITE.hasToBeWrittenToPersistence());
        assertFalse(Q.WRITE_PENDING.hasToBeWrittenToPersistence());
        assertTrue(Q.isWriteRelatedQValue(Q.WRITE_PENDING.qValue));
        assertFalse(Q.TIMEOUT.isWriteRelatedStatus());
        assertNull(Q.GOOD.getIcon());
    }

    @Test
    public void conditionalAndConstantQualities() throws Exception {
        assertSame(Q.GOOD, Q.TIMEOUT.vqIf(false).getValueQuality());
        // vqIf(true) gives this quality. vqIf(false) gives GOOD, or the fallback when one is
        // passed.
        assertSame(Q.TIMEOUT, Q.TIMEOUT.vqIf(true).getValueQuality());
        assertSame(Q.UNKNOWN, Q.TIMEOUT.vqIf(false, Q.UNKNOWN).getValueQuality());
        ValueQuality constant = Q.TIMEOUT.vqIf(true);
        // The result is read-only: setting it fails and the quality stays the same.
        assertThrows(UnsupportedOperationException.class, () -> constant.setValueQuality(Q.GOOD));
        assertSame(Q.TIMEOUT, constant.getValueQuality());
    }
}

/*
 * Checks ObjRef as a mutable holder: it starts unset, set stores the value that get returns, and
 * clear makes it unset again.
 */
package com.valmedex.pub;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class ObjRefTest {

    @Test
    public void carriesAValueOutOfAMethod() {
        ObjRef<String> ref = new ObjRef<>();
        assertFalse(ref.isSet());
        ref.set("x");
        assertTrue(ref.isSet());
        assertEquals("x", ref.get());
        ref.clear();
        assertFalse(ref.isSet());
    }
}

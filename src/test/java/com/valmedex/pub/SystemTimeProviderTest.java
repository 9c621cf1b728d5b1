/*
 * Checks that SystemTimeProvider.Default starts near the system clock and can be swapped for a
 * fixed clock, restoring the original in finally so later tests see real time.
 */
package com.valmedex.pub;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class SystemTimeProviderTest {

    @Test
    public void theDefaultClockCanBeReplaced() {
        SystemTimeProvider system = SystemTimeProvider.Default.get();
        assertEquals(System.currentTimeMillis(), system.currentTimeMillis(), 1000);
        SystemTimeProvider.Default.set(() -> 42L);
        try {
            assertEquals(42, SystemTimeProvider.Default.get().currentTimeMillis());
        } finally {
            SystemTimeProvider.Default.set(system);
        }
    }
}

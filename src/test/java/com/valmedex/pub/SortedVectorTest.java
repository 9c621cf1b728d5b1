package com.valmedex.pub;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class SortedVectorTest {

    @Test
    public void keepsOrderAndRefusesDuplicatesAndPositionalWrites() {
        SortedVector<Integer> v = new SortedVector<>();
        assertTrue(v.add(5));
        assertTrue(v.add(1));
        assertFalse(v.add(5));
        assertEquals(Arrays.asList(1, 5), v);
        assertEquals(-2, v.addAndReturnIndex(3));
        assertEquals(Arrays.asList(1, 3, 5), v);
        assertThrows(Error.class, () -> v.add(0, 7));
    }

    @Test
    public void sortedArrayListKeepsDuplicatesWhenAsked() {
        SortedArrayList<String> l = new SortedArrayList<>(true);
        l.add("b");
        l.add("a");
        l.add("b");
        assertEquals(Arrays.asList("a", "b", "b"), l);
    }
}

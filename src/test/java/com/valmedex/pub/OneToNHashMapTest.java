/*
 * Checks OneToNHashMap, which maps each key to a list of values kept in insertion order. size
 * counts keys and sizeAll counts values. Deleting the last value of a key drops the key. The
 * single-value Map calls get, put, both removes and values are refused with
 * UnsupportedOperationException, so callers must use add, delete and the list accessors.
 */
package com.valmedex.pub;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

public class OneToNHashMapTest {

    @Test
    public void keepsManyValuesPerKey() {
        OneToNHashMap<Integer, String> map = new OneToNHashMap<>();
        map.add(2, "A");
        map.add(2, "M");
        assertEquals(Arrays.asList("A", "M"), map.getValueListFor(2));
        assertEquals(2, map.sizeAll());
        assertEquals(1, map.size());
        // An absent key gives an empty list, not null.
        assertEquals(Collections.emptyList(), map.getValueListFor(9));
    }

    @Test
    public void deletesSingleValuesOrWholeKeys() {
        OneToNHashMap<Integer, String> map = new OneToNHashMap<>();
        map.add(1, "x");
        map.add(2, "A");
        map.add(2, "M");
        map.add(3, "z");
        assertEquals(List.of("x"), map.getValueListFor(1));
        assertTrue(map.containsValueForKey(2, "M"));
        assertFalse(map.containsValueForKey(1, "M"));
        assertTrue(map.containsValue("z"));
        assertFalse(map.containsValue("q"));
        // Deleting a value the key does not hold reports false and changes nothing.
        assertFalse(map.delete(1, "y"));
        assertTrue(map.delete(1, "x"));
        // Deleting the only value of key 1 removes the key as well.
        assertFalse(map.containsKey(1));
        assertTrue(map.delete(2, "A"));
        assertEquals(List.of("M"), map.getValueListFor(2));
        // delete with only a key removes the key with all its values, and reports false once the
        // key is gone.
        assertTrue(map.delete(3));
        assertFalse(map.delete(3));
        // allValues is compared as a set, so its order is left open.
        assertEquals(new HashSet<>(List.of("M")), new HashSet<>(map.allValues()));
        // a missing key yields one null element
        assertEquals(Collections.singletonList(null), toList(map.getAll(7)));
        assertEquals(List.of("M"), toList(map.getAll(2)));
    }

    @Test
    public void theSingleValueMapCallsAreRefused() {
        OneToNHashMap<Integer, String> map = new OneToNHashMap<>();
        map.add(1, "x");
        assertThrows(UnsupportedOperationException.class, () -> map.get(1));
        assertThrows(UnsupportedOperationException.class, () -> map.put(1, "y"));
        assertThrows(UnsupportedOperationException.class, () -> map.remove(1));
        assertThrows(UnsupportedOperationException.class, () -> map.remove(1, "x"));
        assertThrows(UnsupportedOperationException.class, map::values);
    }

    /**
     * Collects an Iterable so that getAll results can be compared as lists.
     */
    private static List<String> toList(Iterable<String> it) {
        List<String> l = new java.util.ArrayList<>();
        it.forEach(l::add);
        return l;
    }
}

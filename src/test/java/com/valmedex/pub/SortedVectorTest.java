/*
 * Exercises two sorted list implementations, SortedVector and SortedArrayList, through
 * SortedListInterface. Elements stay in comparator order, and equal elements are refused unless
 * duplicates are enabled, in which case replacing and positional calls throw Error. A key-only
 * comparator shows when an equal element replaces the stored one, and tail-append counters record
 * how often addProbablyAtTail's guess held.
 */
package com.valmedex.pub;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Comparator;

import org.junit.jupiter.api.Test;

public class SortedVectorTest {

    @Test
    public void keepsOrderAndRefusesDuplicatesAndPositionalWrites() {
        SortedVector<Integer> v = new SortedVector<>();
        assertTrue(v.add(5));
        assertTrue(v.add(1));
        assertFalse(v.add(5));
        assertEquals(Arrays.asList(1, 5), v);
        // 3 lands at index 1, between 1 and 5, and the call answers -2, which is -(1)-1.
        assertEquals(-2, v.addAndReturnIndex(3));
        assertEquals(Arrays.asList(1, 3, 5), v);
        assertThrows(Error.class, () -> v.add(0, 7));
    }

    @Test
    public void sortedArrayListKeepsDuplicatesWhenAsked() {
        // The true flag keeps equal elements, so the second "b" is stored beside the first.
        SortedArrayList<String> l = new SortedArrayList<>(true);
        l.add("b");
        l.add("a");
        l.add("b");
        assertEquals(Arrays.asList("a", "b", "b"), l);
    }

    /** A word and a tag; ordered by the word only, so two entries can compare equal but differ. */
    private record Tagged(String word, int tag) {
    }

    /**
     * Compares only the word, so Tagged("b",1) and Tagged("b",2) are equal to the lists though
     * they are distinct records.
     */
    private static final Comparator<Tagged> BY_WORD = Comparator.comparing(Tagged::word);

    /**
     * Both implementations go through the same assertions; a raw array is used because a generic
     * array cannot be created directly.
     */
    private static SortedListInterface<Tagged>[] uniqueLists() {
        return new SortedListInterface[] { new SortedVector<>(BY_WORD), new SortedArrayList<>(BY_WORD) };
    }

    @Test
    public void anEqualElementReplacesTheOldOneOnlyIfTheEvaluatorAgrees() {
        for (SortedListInterface<Tagged> l : uniqueLists()) {
            Tagged b1 = new Tagged("b", 1), b2 = new Tagged("b", 2), b3 = new Tagged("b", 3);
            l.add(b1);
            l.add(new Tagged("a", 0));
            // add answers false for an equal word, yet the next assertion shows b2 has taken b1's
            // slot at index 1.
            assertFalse(l.add(b2));
            assertSame(b2, l.get(1));
            l.setReplaceEvaluator((existing, candidate) -> candidate.tag() > existing.tag());
            // b1's tag 1 is not above b2's 2, so b2 stays and null comes back; b3's tag 3 then
            // wins and the displaced b2 is returned.
            assertNull(l.addAndReturnExisting(b1));
            assertSame(b2, l.get(1));
            assertSame(b2, l.addAndReturnExisting(b3));
            assertSame(b3, l.get(1));
            // The per-call evaluator refuses here, so b3 stays and false is returned.
            assertFalse(l.addOrCheckIfToReplace(b1, (existing, candidate) -> false));
            assertTrue(l.addOrCheckIfToReplace(new Tagged("c", 0), (existing, candidate) -> false));
            assertEquals(3, l.size());
            assertSame(b3, l.removeAndReturnExisting(new Tagged("b", 9)));
            // Once b is removed the list is [a, c], so c sits at index 1.
            assertEquals(1, l.removeAndReturnIndex(new Tagged("c", 9)));
            assertEquals(-1, l.indexOf("not a Tagged"));
        }
    }

    @Test
    public void duplicatesListsRefuseReplacingAndPositionalCalls() {
        SortedVector<Integer> v = new SortedVector<>(Comparator.reverseOrder(), true);
        SortedArrayList<Integer> a = new SortedArrayList<>(Comparator.reverseOrder(), true);
        for (SortedListInterface<Integer> l : new SortedListInterface[] { v, a }) {
            l.addAll(Arrays.asList(1, 3, 2, 3));
            assertEquals(Arrays.asList(3, 3, 2, 1), Arrays.asList(l.toArray()));
            // The added 2 is reported at index 2, where the run of 2s starts, as a non-negative
            // number.
            assertEquals(2, l.addAndReturnIndex(2));
            assertThrows(Error.class, () -> l.setReplaceEvaluator((x, y) -> true));
            assertThrows(Error.class, () -> l.addAndReturnExisting(4));
            // removeAll drops every copy: both 3s and the 1, leaving the two 2s.
            l.removeAll(Arrays.asList(3, 1));
            assertEquals(Arrays.asList(2, 2), Arrays.asList(l.toArray()));
        }
        assertThrows(Error.class, () -> v.set(0, 1));
        assertThrows(Error.class, () -> v.setElementAt(1, 0));
        assertThrows(Error.class, () -> v.addAll(0, Arrays.asList(1)));
        assertThrows(Error.class, () -> v.lastIndexOf(1));
        assertThrows(Error.class, () -> a.set(0, 1));
        assertThrows(Error.class, () -> a.add(0, 1));
    }

    @Test
    public void probablyAtTailAppendsOnlyWhatSortsLast() {
        SortedVector<Integer> v = new SortedVector<>();
        SortedArrayList<Integer> a = new SortedArrayList<>();
        for (SortedListInterface<Integer> l : new SortedListInterface[] { v, a }) {
            // 1, 5 and the first 7 each sort last. 3 goes before 5, and the second 7 is a refused
            // duplicate, which gives 3 hits and 2 misses.
            for (int i : new int[] { 1, 5, 3, 7, 7 })
                l.addProbablyAtTail(i);
            assertEquals(Arrays.asList(1, 3, 5, 7), Arrays.asList(l.toArray()));
        }
        assertEquals(3, v.addProbablyAtTailOk);
        assertEquals(2, v.addProbablyAtTailBad);
        assertEquals(3, a.addProbablyAtTailOk);
        // 4 is absent from [1,3,5,7]; its insertion point is index 2, which positiveIndex recovers
        // from the encoded result.
        assertEquals(2, SortedVector.positiveIndex(v.getIndexOrInsertionPoint(4)));
    }
}

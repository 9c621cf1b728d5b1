/*
 * Keeps an ArrayList in ascending order, by the given Comparator or else by the elements' natural
 * ordering, and finds positions with a binary search. Every insert and lookup goes through
 * getIndexOrInsertionPoint, which returns the index of an equal element or -(insertionPoint + 1).
 * The add methods insert at the decoded point through the superclass, so the order holds. Without
 * duplicate support, an equal element is not stored beside the existing one but may replace it,
 * subject to the replace evaluator. Positional writes and lastIndexOf throw an Error.
 */
package com.valmedex.pub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

public class SortedArrayList<E> extends ArrayList<E> implements SortedListInterface<E> {

    /**
     * When false, an element comparing equal to one already present replaces it or is dropped
     * instead of being stored beside it.
     */
    private boolean supportDuplicates;

    /**
     * Optional veto over replacements in the no-duplicates mode; null lets an equal element always
     * replace.
     */
    private ReplaceEvaluator replaceEvaluator;

    /**
     * Null makes compare cast the elements to Comparable.
     */
    private Comparator<? super E> comparator = null;

    public SortedArrayList() {
    }

    public SortedArrayList(boolean supportDuplicates) {
        this();
        this.supportDuplicates = supportDuplicates;
    }

    public SortedArrayList(Comparator<? super E> comp) {
        comparator = comp;
    }

    public SortedArrayList(Comparator<? super E> comp, boolean supportDuplicates) {
        this(comp);
        this.supportDuplicates = supportDuplicates;
    }

    public SortedArrayList(int initialCapacity) {
        super(initialCapacity);
    }

    public SortedArrayList(int initialCapacity, boolean supportDuplicates) {
        this(initialCapacity);
        this.supportDuplicates = supportDuplicates;
    }

    public SortedArrayList(Comparator<? super E> comp, int initialCapacity) {
        super(initialCapacity);
        this.comparator = comp;
    }

    public SortedArrayList(Comparator<? super E> comp, int initialCapacity, boolean supportDuplicates) {
        this(comp, initialCapacity);
        this.supportDuplicates = supportDuplicates;
    }

    @Override
    public int compare(E k1, E k2) {
        // Without a comparator, k1 must implement Comparable or a ClassCastException follows;
        // indexOf relies on that exception to report -1 for objects of another type.
        return comparator == null
                ? ((Comparable<E>) k1).compareTo(k2)
                : comparator.compare(k1, k2);
    }

    @Override
    public boolean isSupportingDuplicates() {
        return supportDuplicates;
    }

    // ----------------------------------------------------------------------

    public boolean addAll(Collection<? extends E> c) {
        // Each element goes through add so it lands in sorted position; in the no-duplicates mode
        // a replacement makes add return false, so it does not count as a modification.
        boolean modified = false;
        for (E e : c) {
            if (add(e)) {
                modified = true;
            }
        }
        return modified;
    }

    public boolean removeAll(Collection<?> c) {
        boolean modified = false;
        for (Iterator e = c.iterator(); e.hasNext();) {
            // remove(Object) takes one copy; with duplicates every copy goes.
            for (Object o = e.next(); remove(o);) {
                modified = true;
            }
        }
        return modified;
    }

    public void add(int index, E element) {
        throw new Error("illegal call");
    }

    @Override
    public void setReplaceEvaluator(ReplaceEvaluator<E> replaceEvaluator) {
        // Replacements happen only when duplicates are not supported, so an evaluator has no use
        // otherwise.
        if (supportDuplicates) {
            throw new Error("Can't set ReplaceEvaluator if the sorted list supports duplicates");
        }
        this.replaceEvaluator = replaceEvaluator;
    }

    private E replaceAtIndex(int idx, E replacer) {
        // Returns the element that was replaced, or null when the evaluator refuses; it calls
        // super.set because this class's set throws.
        if (replaceEvaluator != null) {
            if (!replaceEvaluator.isToReplace(get(idx), replacer)) {
                return null;
            }
        }
        return super.set(idx, replacer);
    }

    @Override
    public boolean addOrCheckIfToReplace(E candidate, ReplaceEvaluator<E> checker) {
        // Uses only the given checker, not the stored replaceEvaluator; when an equal element
        // exists, a replacement happens in place and the size does not change.
        int idx = getIndexOrInsertionPoint(candidate);
        if (idx < 0) {
            super.add(-idx - 1, candidate);
            return true;
        } else {
            E existing = get(idx);
            if (checker.isToReplace(existing, candidate)) {
                super.set(idx, candidate);
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public boolean remove(Object o) {
        // indexOf matches by compare returning 0, not by equals, so the removed element may be a
        // different but equal-comparing object.
        int idx = indexOf(o);
        if (idx >= 0) {
            super.remove(idx);
            return true;
        }
        return false;
    }

    @Override
    public int removeAndReturnIndex(Object o) {
        int idx = indexOf(o);
        if (idx >= 0) {
            super.remove(idx);
            return idx;
        }
        return -1;
    }

    @Override
    public boolean add(E o) {
        // Example: for [10, 20, 30], adding 25 makes the search end with a = 2 and return -3, and
        // the element is inserted at -(-3) - 1 = 2. With duplicates, an equal element goes at the
        // found index, in front of that match.
        int idx = getIndexOrInsertionPoint(o);
        if (idx >= 0) {
            if (supportDuplicates) {
                super.add(idx, o);
                return true;
            }
            // Returns false even when a replacement happened, since the size did not grow.
            replaceAtIndex(idx, o);
            return false;
        }
        super.add(-idx - 1, o);
        return true;
    }

    /**
     * Adds the element, replacing an equal one if the replace evaluator
     * allows it.
     *
     * @param o
     * @return the replaced element, or null
     */
    @Override
    public E addAndReturnExisting(E o) {
        if (this.supportDuplicates) {
            throw new Error("can't call this method for a SortedArrayList that supports duplicates");
        }
        int idx = getIndexOrInsertionPoint(o);
        if (idx >= 0) {
            return replaceAtIndex(idx, o);
        }
        super.add(-idx - 1, o);
        return null;
    }

    @Override
    public E removeAndReturnExisting(E o) {
        // Returns the stored element that compared equal, which may be a different object from o,
        // or null if none.
        int idx = getIndexOrInsertionPoint(o);
        if (idx >= 0) {
            return super.remove(idx);
        }
        return null;
    }

    @Override
    public int addAndReturnIndex(E o) {
        // When an equal element exists, the found index is returned whether the element was
        // inserted or replaced; on a fresh insert the decoded point is returned with duplicates,
        // and the encoded negative value otherwise.
        int idx = getIndexOrInsertionPoint(o);
        if (idx >= 0) {
            if (supportDuplicates) {
                super.add(idx, o);
            } else {
                replaceAtIndex(idx, o);
            }
            return idx;
        }
        super.add(-idx - 1, o);
        return supportDuplicates ? (-idx - 1) : idx;
    }

    public boolean addAll(int index, Collection<? extends E> c) {
        throw new Error("illegal call");
    }

    // ------------------------------------------------------ search methods ---

    public int getIndexOrInsertionPoint(E o) {
        // classic binary search
        int a = 0;
        // b is an inclusive upper bound; an empty list gives b = -1, skips the loop and returns
        // -1, meaning insert at 0.
        int b = size() - 1;
        while (a <= b) {
            final int mid = (a + b) >> 1;
            int res = compare(o, get(mid));
            if (res < 0) {
                b = mid - 1;
            } else if (res > 0) {
                a = mid + 1;
            } else {
                return mid;
            }
        }
        // Example: searching 5 in [10, 20, 30] narrows b down to -1 with a = 0 and returns -1.
        // With duplicates, the returned match can be any of the equal elements.
        return -(a + 1);
    }

    /**
     * Get the index in the list given the thing to look for, by binary search
     */
    public int getIndexOf(E o) {
        final int idx = getIndexOrInsertionPoint(o);
        return idx >= 0 ? idx : -1;
    }

    /**
     * Binary searches the object; returns -1 if it isn't found or can't be
     * compared with the elements.
     */
    public int indexOf(Object o) {
        try {
            // The unchecked cast itself never throws; a ClassCastException can only come from
            // compare.
            final int idx = getIndexOrInsertionPoint((E) o);
            return idx >= 0 ? idx : -1;
        } catch (ClassCastException e) {
            return -1;
        }
    }

    public int lastIndexOf(Object elem) {
        throw new Error("illegal call");
    }

    public boolean contains(Object o) {
        return indexOf(o) >= 0;
    }

    public E set(int index, E element) {
        throw new Error("illegal call");
    }

    // --------------------------------------------------------------------- ---
    protected void addAtTail(E o) {
        super.add(o);
    }

    public int addProbablyAtTailOk = 0;
    public int addProbablyAtTailBad = 0;

    @Override
    public void addProbablyAtTail(E o) {
        // Fast path: if o sorts after the last element, it is appended without a search, otherwise
        // add does the binary search. Example: for [10, 20], adding 30 appends and counts as Ok;
        // adding 20 goes through add and counts as Bad.
        if (!isEmpty() && compare(o, get(size() - 1)) <= 0) {
            this.add(o);
            addProbablyAtTailBad++;
        } else {
            super.add(o);
            addProbablyAtTailOk++;
        }
    }

    // --------------------------------------------------------------------- ---
    /**
     * Turns an insertion point returned by ::getIndexOrInsertionPoint() into a
     * non-negative index.
     */
    public static int positiveIndex(int index) {
        // Example: the insertion code -3 becomes 2, and 4 stays 4.
        return index >= 0 ? index : -index - 1;
    }

}

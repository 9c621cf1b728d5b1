/*
 * Declares a sorted, random-access collection that locates elements by compare and a binary
 * search, with add and remove variants that report an index or the existing element. The default
 * addOrCheckIfToReplace combines getIndexOrInsertionPoint, get and add under the object's monitor.
 * ComparableWithIndex pairs a value with an int that is ignored in ordering, and ReplaceEvaluator
 * decides whether an equal element gives way to a candidate.
 */
package com.valmedex.pub;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

public interface SortedListInterface<E> extends Cloneable, RandomAccess, Serializable, Collection<E> {

    Object clone();

    boolean isSupportingDuplicates();

    int compare(E k1, E k2);

    int addAndReturnIndex(E o);

    void addProbablyAtTail(E o);

    E addAndReturnExisting(E o);

    E removeAndReturnExisting(E o);

    void ensureCapacity(int minCapacity);

    E get(int index);

    int getIndexOf(E o);

    int getIndexOrInsertionPoint(E o);

    int indexOf(Object o);

    ListIterator<E> listIterator(int index);

    ListIterator<E> listIterator();

    E remove(int index);

    int removeAndReturnIndex(Object o);

    List<E> subList(int fromIndex, int toIndex);

    void trimToSize();

    // --------------------------------------------------------------------- ---
    /**
     * Adds the candidate if no equal element is present; otherwise adds it only
     * if the checker says that the existing element is to be replaced.
     */
    default boolean addOrCheckIfToReplace(E candidate, ReplaceEvaluator<E> checker) {
        // The lock keeps the search, read and add together only against other code that also
        // synchronizes on this list.
        synchronized (this) {
            final int idx = getIndexOrInsertionPoint(candidate);
            if (idx < 0) {
                return add(candidate);
            }
            final E existing = get(idx);
            if (checker.isToReplace(existing, candidate)) {
                // How the candidate goes in, and what is returned, depends on how the
                // implementation's add handles an equal element.
                return add(candidate);
            }
            return false;
        }
    }

    void setReplaceEvaluator(ReplaceEvaluator<E> replaceEvaluator);

    /**
     * Two wrappers holding equal values but different indexes compare as equal, so sorting them
     * keeps the original positions reachable through getIndex.
     */
    static class ComparableWithIndex<E extends Comparable> implements Comparable<ComparableWithIndex<E>> {

        private final E comparable;
        private final int index;

        public ComparableWithIndex(E comparable, int index) {
            this.comparable = comparable;
            this.index = index;
        }

        @Override
        public int compareTo(ComparableWithIndex<E> o) {
            // compares just the base comparable value, the index is ignored
            return comparable.compareTo((E) o.comparable);
        }

        @Override
        public String toString() {
            return comparable.toString();
        }

        public E getComparable() {
            return comparable;
        }

        public int getIndex() {
            return index;
        }

    }

    @FunctionalInterface
    static interface ReplaceEvaluator<E> {

        /**
         * True when the candidate should take the existing element's place.
         */
        boolean isToReplace(E existing, E candidate);
    }

}

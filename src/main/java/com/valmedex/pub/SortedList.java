/*
 * Adds no state or behaviour of its own. Each of its nine constructors hands its arguments
 * unchanged to the matching SortedVector constructor, so ordering, duplicate handling and growth
 * all come from the superclass.
 */
package com.valmedex.pub;

import java.util.Comparator;

/**
 * The SortedList type: a {@link SortedVector} under this name, with the same constructors.
 */
public class SortedList<E> extends SortedVector<E>
{
    public SortedList()
    {
        super();
    }

    /**
     * supportDuplicates is passed through as given; SortedVector decides how equal elements are
     * treated.
     */
    public SortedList(boolean supportDuplicates)
    {
        super(supportDuplicates);
    }

    public SortedList(Comparator<? super E> comp)
    {
        super(comp);
    }

    public SortedList(Comparator<? super E> comp, boolean supportDuplicates)
    {
        super(comp, supportDuplicates);
    }

    public SortedList(int initialCapacity)
    {
        super(initialCapacity);
    }

    public SortedList(int initialCapacity, int capacityIncrement)
    {
        super(initialCapacity, capacityIncrement);
    }

    public SortedList(int initialCapacity, int capacityIncrement, boolean supportDuplicates)
    {
        super(initialCapacity, capacityIncrement, supportDuplicates);
    }

    public SortedList(Comparator<? super E> comp, int initialCapacity, int capacityIncrement)
    {
        super(comp, initialCapacity, capacityIncrement);
    }

    public SortedList(Comparator<? super E> comp, int initialCapacity, int capacityIncrement, boolean supportDuplicates)
    {
        super(comp, initialCapacity, capacityIncrement, supportDuplicates);
    }
}

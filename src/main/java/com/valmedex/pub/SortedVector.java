package com.valmedex.pub;

import java.util.Collection;
import java.util.Comparator;
import java.util.Vector;

/**
 * SortedVector is implementation of a SortedList that uses
 * {@link java.util.Vector Vector} as the internal container.
 *
 * <p>
 * Do not use any method of {@link java.util.Vector Vector}
 * directly or add an element to the internal container.
 * The transparency of this class depends essentially on using only the SortedListInterface.
 *
 * <p>
 * An additional feature of SortedVector is that,
 * if {@link #isSupportingDuplicates()} is <b>false</b>,
 * it is possible to define a {@link ReplaceEvaluator}
 * used to decide if an added duplicate object
 * must replace the existing object or not.
 *
 * @see SortedListInterface
 * @see java.lang.Comparable
 */
public class SortedVector<E> extends Vector<E> implements SortedListInterface<E>
{

  /**
   * Null means elements are ordered by their own Comparable implementation, which compare() casts
   * to.
   */
  private Comparator<? super E> comparator=null;
  /**
   * Defaults to false, so every constructor without this flag builds a list of unique elements.
   */
  private boolean supportDuplicates;
  private ReplaceEvaluator replaceEvaluator;


  public SortedVector()
  {
    super();
  }

  public SortedVector(boolean supportDuplicates)
  {
    this();
    this.supportDuplicates = supportDuplicates;
  }

  public SortedVector(Comparator<? super E> comp)
  {
    super();
    comparator = comp;
  }

  public SortedVector(Comparator<? super E> comp, boolean supportDuplicates)
  {
    this(comp);
    this.supportDuplicates = supportDuplicates;
  }

  public SortedVector(int initialCapacity)
  {
    super(initialCapacity);
  }

  public SortedVector(int initialCapacity, int capacityIncrement)
  {
    super(initialCapacity, capacityIncrement);
  }

  public SortedVector(int initialCapacity, int capacityIncrement, boolean supportDuplicates)
  {
    this(initialCapacity, capacityIncrement);
    this.supportDuplicates = supportDuplicates;
  }

  public SortedVector(Comparator<? super E> comp, int initialCapacity, int capacityIncrement)
  {
    super(initialCapacity, capacityIncrement);
    comparator = comp;
  }

  public SortedVector(Comparator<? super E> comp, int initialCapacity, int capacityIncrement, boolean supportDuplicates)
  {
    this(comp, initialCapacity, capacityIncrement);
    this.supportDuplicates = supportDuplicates;
  }

  /**
   * Throws ClassCastException when no comparator is set and k1 is not Comparable; indexOf relies
   * on that to return -1.
   */
  @Override
  public int compare(E k1, E k2)
  {
    return (comparator ==null) ? ((Comparable<E>) k1).compareTo(k2) : comparator.compare(k1, k2);
  }

  @Override
  public boolean isSupportingDuplicates() {
    return supportDuplicates;
  }

  /**
   * Inserts one element at a time through add(E) so each lands in sorted order; returns true if at
   * least one was inserted, not counting replaced duplicates.
   */
  @Override
  public synchronized boolean addAll(Collection<? extends E> c)
  {
    boolean r=false;
    for (E e : c)
    {
      if (add(e)) r = true;
    }
    return r;
  }

  public synchronized boolean removeAll(Collection<?> c) {
    return batchRemove(c, false);
  }


  /**
   * Compacts in place: kept elements are copied down to write index w, then the tail is nulled and
   * elementCount shrinks. Removal never reorders, so the list stays sorted.
   */
  private boolean batchRemove(Collection<?> c, boolean complement)
  {

    final Object[] data = elementData;
    int r = 0,
    w = 0;
    boolean modified = false;
    try   {
      for (; r < elementCount; r++)
      {
        if (c.contains(data[r]) == complement)
        data[w++] = data[r];
      }

    }    finally    {
      // Preserve behavioral compatibility with AbstractCollection,
      // even if c.contains() throws.
      if (r != elementCount)      {
        // Reached only if c.contains threw midway; the unread rest is kept so the list is not left
        // with a hole.
        System.arraycopy(data, r,
                         data, w,
                         elementCount - r);
        w  += elementCount - r;
      }
      if (w != elementCount)      {
        // clear to let GC do its work
        for (int i = w; i < elementCount; i++  )
        data[i] = null;
        // Bumps modCount once per removed element so open iterators fail fast.
        modCount += elementCount - w;
        elementCount = w;
        modified = true;
      }
    }
    return modified;
  }




  /**
   * illegal call
   */
    public void add(int index, E element)
    {
      // Inserting at a caller-chosen index would break the sort order.
      throw new Error("illegal call");
    }

    /**
     * Sets an evaluator used to decide if an added duplicate object
     * must replace the existing object or not.
     * <br>To avoid replacement the evaluator must return false.
     *
     * <br>This method implies that the ordered set support
     * only unique entries.
     *
     * @throws Error if supportDuplicates = true
     */
    @Override
    public void setReplaceEvaluator( ReplaceEvaluator<E> replaceEvaluator )
    {
      if (supportDuplicates) throw new Error("Can't set ReplaceEvaluator if the sorted list supports duplicates");
      this.replaceEvaluator = replaceEvaluator;
    }

    /**
     * Returns null both when the evaluator refuses and when the old value was null, so callers
     * can't tell these apart.
     */
    private E replaceAtIndex(int idx, E replacer)
    {
      if (replaceEvaluator != null && !replaceEvaluator.isToReplace(get(idx), replacer)) return null;
      return super.set(idx, replacer);
    }


    /** @see SortedListInterface#addOrCheckIfToReplace(Object, ReplaceEvaluator)*/
    @Override
    public synchronized boolean addOrCheckIfToReplace(E candidate, ReplaceEvaluator<E> checker) {
      int idx;

      // A negative result encodes the insertion point as -(point+1); -idx-1 decodes it.
      if ((idx = getIndexOrInsertionPoint(candidate)) < 0)
      {
        super.add( -idx - 1, candidate);
        return true;
      }
      E existing = get( idx );
      // The checker decides for this call alone and ignores the stored evaluator and the
      // duplicates flag.
      if ( checker.isToReplace(existing, candidate ) )
      {
        super.set( idx, candidate);
        return true;
      }
      return false;
    }



    /** @see SortedListInterface#remove(Object))*/
    @Override
    public synchronized boolean remove( Object o )
    {
      int idx;
      // Uses binary search, so equality means compare()==0 rather than equals().
      if ((idx = indexOf(o))>= 0)
      {
        super.removeElementAt(idx);
        return true;
      }
      else return false;
    }


    /** @see SortedListInterface#removeAndReturnExisting(Object)*/
    @SuppressWarnings("unchecked")
    @Override
    public synchronized E removeAndReturnExisting( E o ) {

      int idx;
      if ((idx = indexOf(o))>= 0)
      {
        return remove( idx );
      }
      else return null;
    }




    /** @see SortedListInterface#removeAndReturnIndex(Object)*/
    public synchronized int removeAndReturnIndex( Object o )
    {
      int idx;
      if ((idx = indexOf(o))>= 0)
      {
        super.removeElementAt(idx);
        return idx;
      }
      else return -1;
    }





    /** @see SortedListInterface#add(Object)*/
    public synchronized boolean add( E o )
    {
      int idx;
      // With duplicates, the new element goes before the equal one found, which may be anywhere in
      // a run of equal elements.
      if ((idx = getIndexOrInsertionPoint(o))>=0)
      {
        if (supportDuplicates)
        {
          super.add( idx, o );
          return true;
        }
        // Without duplicates the result is false even if replaceAtIndex swapped in the new
        // element.
        replaceAtIndex( idx, o );
        return false;
      }
      else
      {
        super.add( -idx - 1, o );
        return true;
      }
    }




    /** @see SortedListInterface#addAndReturnExisting(Object)*/
    public synchronized E addAndReturnExisting( E o )
    {
      if (supportDuplicates) throw new Error("can't call this method for a SortedVector that supports duplicates");
      int idx;
      if ((idx = getIndexOrInsertionPoint(o))>=0)
      return replaceAtIndex( idx, o );
      else
      {
        super.add( -idx - 1, o );
        return null;
      }
    }


    /**
     * @see SortedListInterface#addAndReturnIndex(Object)
     * <br>For a new element of a list without duplicates the returned value
     * is the (negative) insertion point code.
     */
    @Override
    public synchronized int addAndReturnIndex( E o )
    {
      int idx;
      if ((idx = getIndexOrInsertionPoint(o))>=0)
      {
        if (supportDuplicates) super.add( idx, o );
        else replaceAtIndex( idx, o );
        return idx;
      }
      super.add( -idx - 1, o );
      // Without duplicates a new element returns the negative code; e.g. insertion at 2 returns
      // -3.
      return supportDuplicates ? -idx - 1 : idx;
    }


    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
      throw new Error("illegal call");
    }



   /** @see SortedListInterface#getIndexOrInsertionPoint(Object))*/
   public synchronized int getIndexOrInsertionPoint(E e)
  {
    // Binary search over the live part of the array; requires the elements to be sorted by
    // compare().
    Object[] data = elementData;
    int a = 0;
    int b = elementCount - 1;
    while (a <= b)
    {
      // Shift binds looser than +, so this is (a+b)/2; e.g. a=0, b=4 gives mid 2.
      int mid = a + b >> 1;
      int res = compare(e, (E)data[mid]);
      if (res <0) b = mid-1;
      else if (res > 0) a = mid+1;
      else return mid;
    }
    // On a miss a is the insertion point; e.g. inserting before everything gives a=0, returning
    // -1.
    return -(a+1);
  }


  /**
   * Turns an insertion code back into an index: -3 gives 2, while 5 stays 5.
   */
  public static int positiveIndex(int index)
  {
     return index >= 0 ? index : -index - 1;
  }


  @Override
  public int getIndexOf(E o)
  {
    int idx;
    return (idx = getIndexOrInsertionPoint(o)) >= 0 ? idx : -1;
  }


  @Override
  public int indexOf(Object o)
  {
    try
    {
      int idx;
      return (idx = getIndexOrInsertionPoint((E)o)) >= 0 ? idx : -1;
    }
    catch (ClassCastException ex)
    {
      return -1;
    }
  }


    public int indexOf(Object o,  int index)
    {
      throw new Error("illegal call");
    }


    public int lastIndexOf(Object elem)
    {
      throw new Error("illegal call");
    }


    public int lastIndexOf( Object elem,  int index)
    {
      throw new Error("illegal call");
    }


  public boolean contains(Object o)
    {
      return indexOf(o)>=0;
    }

  /**
     * @see java.util.Vector#addElement( Object )
     */
  @Override
    public void addElement( E obj )
    {
      add(obj);
    }


    public E set( int index, E element )
    {
      throw new Error("illegal call");
    }
    /**
     * @see java.util.Vector#setElementAt( Object, int )
     */
    @Override
    public void setElementAt( E obj,  int index )
    {
      throw new Error("illegal call");
    }

    /**
     * @see java.util.Vector#setSize( int)
     */
    @Override
    public void setSize( int newSize )
    {
      throw new Error("illegal call");
    }


    /**
     * Adds the object without checking the order.<br>
     * This is faster than add(Object), but can
     * lead to problems if not used carefully.
     */
    protected void addAtTail(E o)
    {
      super.add(o);
    }



    /**
     * Adds the object at the tail without checking the order
     * if this operation is OK and without changing the order of the collection.
     * <br> If the order check fails we call the standard add method.
     * <br> This can be used for two sorted SortedLists or separate groups of objects
     * that we know (re)starts with a sorted sequence.
     */
    @Override
    public synchronized void addProbablyAtTail(E o)
    {
      // Appending is allowed only when o sorts strictly after the last element; an equal one falls
      // back to add so duplicate rules still apply.
      if ( (elementCount!=0) && (compare(o, (E)elementData[elementCount-1])<=0) )
      {
        add( o );
        addProbablyAtTailBad++;
      }
      else
      {
        super.add(o);
        addProbablyAtTailOk++;
      }
    }
    /**
     * Counters of appends versus fallbacks, updated without further locking beyond this method.
     */
    public int addProbablyAtTailOk=0;
    public int addProbablyAtTailBad=0;
}

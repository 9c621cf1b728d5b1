/*
 * Maps each key to one or more values, storing in the underlying HashMap either the single value
 * itself or, once a second value arrives, a private SpecialVector list. add, delete and the read
 * methods all branch on that same test of single object versus SpecialVector, and each of them is
 * synchronized on the map. HashMap's get, put, remove and values are overridden to throw, so the
 * class reaches its storage only through super.
 */
package com.valmedex.pub;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/** e' come una HashMap ma permette di avere una chiave (key) con piu' elementi associati (value)
 * es  2:['Annuali','Mensili']
 * 
 */

public class OneToNHashMap<K,V> extends HashMap<K,Object>
{

    // ----------------------------------------------------------------------------------------------------
    
    public OneToNHashMap()
    {
        super();
    }

    public OneToNHashMap( final int initialCapacity )
    {
        super( initialCapacity );
    }

    public OneToNHashMap( final int initialCapacity, final float loadFactor )
    {
        super( initialCapacity, loadFactor );
    }
    
    // ----------------------------------------------------------------------------------------------------

    public synchronized  void add( final K key, final V value )
    {
        // A missing key and a key mapped to null both read as null here, so a stored null is
        // overwritten by the next add.
        final Object existing = super.get( key );
        if ( existing == null ) {
            // The first value is stored bare; no list is created for a single-valued key.
            super.put( key, value );
        }
        else if (existing instanceof SpecialVector) {
            final SpecialVector<V> v = (SpecialVector<V>) existing;
            v.add(value);
        }
        else {
            // A second value turns the entry into a list of old and new value in insertion order;
            // duplicates are kept, so adding the same value twice yields a list of two.
            final SpecialVector<V> v = new SpecialVector<V>();
            v.add( (V) existing );
            v.add( value );
            super.put( key, v );
        }
    }
    
    public synchronized boolean containsValueForKey( final K key, final V value )
    {
        final Object existing = super.get( key );
        if ( existing == null ) {
            return false; // come si vuole che 'containsValueForKey' sia corretto se non esiste la chiave 'key'?!
        }
        else if (existing instanceof SpecialVector) {
            final SpecialVector<V> v = (SpecialVector<V>) existing;
            return v.contains(value);
        }
        else if (existing.equals( value )) {
            return true;
        }
        else {
            return false;
        }
    }
    
     /**
      * Private, so callers cannot store one as a value, which keeps the instanceof tests in add
      * and the readers unambiguous.
      */
     private static class SpecialVector<V> extends Vector<V> {
     
     	@Override
     	public synchronized boolean equals(Object o) {
     		// Equality is identity, so a stored list never equals another list with the same
     		// elements; hashCode stays content-based, which still gives equal objects the same
     		// hash.
     		return o instanceof SpecialVector && o==this;
     	}
     	
     	@Override
     	public synchronized int hashCode() {
     		return super.hashCode();
     	}
     
     }
   
     @Override
     public boolean remove( final Object key, final Object value ) {
        throw new UnsupportedOperationException( "use delete( key, value ) instead" );
     }
     
     public synchronized boolean delete( final K key, final V value ) {
         final Object existing = super.get( key );
         if (existing == null) {
             return false;
         }
         else if (existing instanceof SpecialVector) {
             final SpecialVector<V> v = (SpecialVector<V>) existing;
             // Removes only the first equal element; the key stays mapped to the list even when it
             // becomes empty or holds a single value.
             return v.remove( value );
         }
         else if (existing.equals( value )) {
             super.remove( key );
             return true;
         }
         else {
             return false;
         }
     }
     
     /**
      * Drops the key with all its values; true only when a non-null entry was mapped.
      */
     public synchronized boolean delete( final K key ) {
         return super.remove( key ) != null;
     }

        
    // ----------------------------------------------------------------------------------------------------

    @Deprecated
    @Override
    public Object get( final Object key ) {
       throw new UnsupportedOperationException( "use getAll() instead" );
    }
    
    @Deprecated
    @Override
    public Object put( final K key, final Object value ) {
       throw new UnsupportedOperationException( "use add() instead" );
    }
    
    @Deprecated
    @Override
    public Object remove( final Object key ) {
       throw new UnsupportedOperationException( "use delete() instead" );
    }
    
   @Override
   public synchronized boolean containsValue( final Object value )
   {
      // Looks inside each list as well as at single values; value must not be null, since
      // value.equals is called on it.
      for ( final Object elem : super.values() ) {
         if ( elem instanceof SpecialVector ) {
            for (Iterator iterator = ((SpecialVector) elem).iterator(); iterator.hasNext();) {
               final V v = (V) iterator.next();
               if (value.equals(v)) {
                  return true;
               }
            }
         }
         else if ( value.equals( elem ) ) {
            return true;
         }
      }
      return false;
   }
    
   /**
    * Counts every stored value, whereas size counts keys: {2:['Annuali','Mensili'], 3:'X'} gives
    * sizeAll 3 and size 2.
    */
   public synchronized int sizeAll()
   {
      int size = 0;
      for ( final Object elem : super.values() ) {
         if ( elem instanceof SpecialVector ) {
            size += ((SpecialVector) elem).size();
         }
         else {
            size += 1;
         }
      }
      return size;
   }

   @Override
   public synchronized int size()
   {
      return super.size();
   }

   public synchronized Collection<V> allValues()
   {
      // Returns a fresh Vector, so later changes to the map do not show in it.
      Vector<V> v = new Vector<>();
      for( Object elem : super.values() ) {
         if (elem instanceof SpecialVector) {
            v.addAll((SpecialVector<V>) elem);
         } else {
            v.add((V) elem);
         }
      }
      return v;
   }
   
   @Deprecated
   @Override
   public Collection<Object> values()
   {
       throw new UnsupportedOperationException( "use allValues() instead" );
   }

   
    public synchronized Iterable<V> getAll( final K key ) {
       Object existing = super.get( key );
       if ( existing == null ) {
          // A missing key yields a SingleElementIterator wrapping null.
          return new Tools.Iterators.SingleElementIterator<V>( null );
       }
       else if ( existing instanceof SpecialVector ) {
          return (SpecialVector<V>) existing;
       }
       else return new Tools.Iterators.SingleElementIterator( existing );
    }

    public synchronized List<V> getValueListFor( final K key ) {
       Object existing = super.get( key );
       if ( existing == null ) {
          return Collections.emptyList();
       }
       else if ( existing instanceof SpecialVector ) {
          // The stored list itself is returned, so changes made through it alter the map; single
          // values come back as an immutable one-element list and missing keys as an immutable
          // empty list.
          return (SpecialVector<V>) existing;
       }
       else return Collections.singletonList((V) existing);
    }
    
}

package com.valmedex.pub;

/** oggetto atto a contere la reference ad un altro oggetto e modificare tale referenca successivamente a piacere (come fosse un puntatore C)
 * il suo utilizzo primario è come parametro "out" di un metodo
 */

public class ObjRef<E> {
   
   /**
    * May be null; isSet() reports whether a value is present.
    */
   private E ref;

   public ObjRef( final E ref ) {
      this.ref = ref;
   }

   public ObjRef() {
      this( null );
   }

   public E get() {
      return ref;
   }

   public void set( final E ref ) {
      this.ref = ref;
   }
   
   public void clear() {
      set(null);
   }

   public boolean isSet() {
      return ref != null;
   }

}

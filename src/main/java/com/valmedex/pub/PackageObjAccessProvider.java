/*
 * Gives reflective access to fields and instances: field reads and writes first try plain
 * reflection and, on IllegalAccessException, fall back to the inherited util methods, while new
 * instances come from the no-argument constructor.
 */
package com.valmedex.pub;

import com.valmedex.util.AFLogger;

import java.lang.reflect.Field;
import java.util.logging.Level;

/** per accedere ad attributi e metodi di oggetti nel proprio package
 *
 */

public class PackageObjAccessProvider extends com.valmedex.util.PackageObjAccessProvider
{

    @Override
   public Field[] getClassDeclaredFields( Class c )
      throws SecurityException
    {
        // Only fields declared by c itself; inherited fields are not included.
        Field[] ff = c.getDeclaredFields();
        return ff;
    }
    
    @Override
    public Object getObjectField( Field field, Object obj )
        throws IllegalArgumentException, IllegalAccessException
    {
        try {
            return field.get( obj );
        }
        catch( IllegalAccessException ex ) {
            return utilGetObjectField( field, obj );
        }
    }
    
    @Override
    public void setObjectField( Field field, Object obj, Object val )
        throws IllegalArgumentException, IllegalAccessException
    {
        try {
            field.set( obj, val );
        }
        catch( IllegalAccessException ex ) {
            utilSetObjectField( field, obj, val );
        }
    }
    
   @Override
   public Object newInstanceOf( final Object owner, final Class c, final String className )
      throws IllegalArgumentException
   {
      try {
         return c.newInstance();
      }
      catch( final Throwable ex ) {
         // Any failure, errors included, is logged as a warning and then reported as a bare
         // IllegalArgumentException without the cause.
         AFLogger.genericLog( Level.WARNING, "PackageObjAccessProvider", "can't instantiate class " + c.getName(), ex );
      }
      throw new IllegalArgumentException();
   }
    
    
}

/*
 * Gives this package reflective access to fields: it lists a class's declared fields and reads or
 * writes a field directly, falling back to the inherited utilGetObjectField or utilSetObjectField
 * when Java access checks refuse. newInstanceOf never creates anything; it always throws
 * IllegalArgumentException.
 */
package com.valmedex.email;

import java.lang.reflect.Field;

public class PackageObjAccessProvider extends com.valmedex.util.PackageObjAccessProvider {
    
    public Field[] getClassDeclaredFields(Class c) throws SecurityException {
        return c.getDeclaredFields();
    }
    public Object getObjectField( Field field, Object obj ) throws IllegalArgumentException, IllegalAccessException {
        try {
            return field.get( obj );
        } catch (IllegalAccessException e) {
            return utilGetObjectField( field, obj );
        }
    }
    public void setObjectField( Field field, Object obj, Object val ) throws IllegalArgumentException, IllegalAccessException {
        try {
            field.set( obj, val );
        } catch (IllegalAccessException e) {
            utilSetObjectField( field, obj, val );
        }
    }
    
    public Object newInstanceOf( Object owner, Class c, String className ) throws IllegalArgumentException {
        throw new IllegalArgumentException();
    }

}

/*
 * Gives reflective access to an object's declared fields and creates instances, first trying plain
 * reflection and, when access to a field is refused, falling back to the inherited util helpers.
 */
package com.valmedex.JSupRtLib.webserver;

import java.lang.reflect.Field;

/** Implementation of PackageObjAccessProvider using reflection to retrieve and
 *  inspect fields */
public class PackageObjAccessProvider extends com.valmedex.util.PackageObjAccessProvider {
    @Override
    public Field[] getClassDeclaredFields(Class c) throws SecurityException {
        return c.getDeclaredFields();
    }

    @Override
    public Object getObjectField(Field field, Object obj) throws IllegalArgumentException, IllegalAccessException {
        try {
            return field.get(obj);
        } catch (IllegalAccessException e) { 
            // This is reached only when plain reflection refuses access, for example on a private
            // field, so the inherited helper gets a second try.
            return utilGetObjectField(field, obj);
        }
    }

    @Override
    public void setObjectField(Field field, Object obj, Object val) throws IllegalArgumentException, IllegalAccessException {
        try {
            field.set(obj, val);
        } catch (IllegalAccessException e) {
            utilSetObjectField(field, obj, val);
        }
    }

    @Override
    public Object newInstanceOf(Object owner, Class c, String className) throws IllegalArgumentException {
        try {
            return c.newInstance();
        } catch (Throwable e) {
            e.printStackTrace();
            // Any failure, including an exception thrown by the constructor, surfaces as an
            // IllegalArgumentException with no message, after the stack trace is printed.
            throw new IllegalArgumentException();
        }
    }
}

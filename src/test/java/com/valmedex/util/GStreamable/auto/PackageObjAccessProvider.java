package com.valmedex.util.GStreamable.auto;

import java.lang.reflect.Field;

/**
 * What a caller adds to a package holding GStreamable.Auto classes: access to their fields.
 */
public class PackageObjAccessProvider extends com.valmedex.util.PackageObjAccessProvider {
    public Object getObjectField(Field field, Object obj) throws IllegalAccessException {
        // The reflective get and set run from this package, next to the Auto classes whose fields
        // they reach.
        return field.get(obj);
    }

    public void setObjectField(Field field, Object obj, Object val) throws IllegalAccessException {
        field.set(obj, val);
    }

    public Object newInstanceOf(Object owner, Class c, String className) {
        // Making instances is not offered: every call throws.
        throw new IllegalArgumentException();
    }
}

/*
 * Checks the PackageObjAccessProvider of this package as found through the util lookup. For a
 * class in this package it reads and writes package-private fields and creates instances. Private
 * fields raise IllegalAccessException, and a class from another package gets
 * ClassNotFoundException instead of a provider.
 */
package com.valmedex.pub;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

public class PackageObjAccessProviderTest {

    /**
     * Holds one package-private and one private field, starting at 41 and 1, so the two access
     * levels can be told apart.
     */
    static class Holder {
        int packageField = 41;
        private int privateField = 1;
    }

    /** The provider as the util code outside this package finds it. */
    private static com.valmedex.util.PackageObjAccessProvider provider(Class<?> c) throws ClassNotFoundException {
        return com.valmedex.util.PackageObjAccessProvider.getObjAccessProviderFor(c);
    }

    @Test
    public void readsAndWritesThePackageFieldsOfItsPackage() throws Exception {
        Holder h = new Holder();
        com.valmedex.util.PackageObjAccessProvider p = provider(Holder.class);
        // The lookup is typed as the util class but must return this package's subclass.
        assertInstanceOf(PackageObjAccessProvider.class, p);
        Field f = Holder.class.getDeclaredField("packageField");
        assertEquals(41, p.getObjectField(f, h));
        p.setObjectField(f, h, 99);
        assertEquals(99, h.packageField);
        assertThrows(ClassNotFoundException.class, () -> provider(String.class));
        assertThrows(ClassNotFoundException.class, () -> provider(String.class));
    }

    @Test
    public void privateFieldsStayClosed() throws Exception {
        Holder h = new Holder();
        Field f = Holder.class.getDeclaredField("privateField");
        assertThrows(IllegalAccessException.class, () -> provider(Holder.class).getObjectField(f, h));
        assertThrows(IllegalAccessException.class, () -> provider(Holder.class).setObjectField(f, h, 2));
        // The refused write leaves the private field unchanged.
        assertEquals(1, h.privateField);
        assertNotNull(provider(Holder.class).newInstanceOf(null, Holder.class, null));
        // Holder can be created with null arguments, but asking for a Field this way gives
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> provider(Holder.class).newInstanceOf(null, Field.class, null));
    }
}

/*
 * Defines ClassTranslateTable from its class file in this loader and invokes its static
 * classTranslateTableMain with the loader. Because Class.forName inside that class resolves
 * through its defining loader, each class it requests reaches loadClass here. For a name outside
 * java., loadClass prints the name and returns null instead of loading it.
 */
package com.valmedex.util;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;

// Loads ClassTranslateTable and runs it, printing the names of the classes it requests
public class ClassDumperClassLoader extends ClassLoader {
  
  private final static Class systemClass = System.class;

  public ClassDumperClassLoader( ClassLoader parent ) throws Exception {
    super( parent );
  }
  
  private Class theClassDumperClass=null;
  /**
   * Static re-entry guard: while a findClass call is active, nested calls go to
   * ClassLoader.findClass, which throws ClassNotFoundException.
   */
  private static boolean findClassFlag=false;
  public synchronized Class findClass(String name) throws ClassNotFoundException {
    if ( findClassFlag ) return super.findClass(name);
    findClassFlag=true;
    try {
      if ( name.equals("com.valmedex.JSup.ClassTranslateTable") ) {
        if ( theClassDumperClass == null ) theClassDumperClass=loadClass(name);
        return theClassDumperClass;
      } else if ( name.startsWith("com.valmedex.JSup.") ) {
        System.out.println(name);
        return null;
      } else {
        return Class.forName(name);
      }
    } finally {
      findClassFlag = false;
    }
  }
  /**
   * Has three cases: the table class is defined here from its resource bytes, java. classes are
   * delegated to the parent, and every other name is only printed.
   */
  public Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
    if ( name.equals("com.valmedex.JSup.ClassTranslateTable") ) {
      try {
        final URL classURL = getResource("com/valmedex/JSup/ClassTranslateTable.class");
        final InputStream in = classURL.openStream();
        final byte [] buffer = new byte[196608];
        // Reads until read returns no bytes, then defines the class from the pos bytes collected.
        for(int pos=0, len;;) {
           len = in.read(buffer,pos,buffer.length-pos);
           if ( len > 0 ) pos+=len;
           else return defineClass(name,buffer, 0, pos);
        }
      } catch(Exception e) {
        e.printStackTrace();
        return null;
      }
    } else if ( !name.startsWith("java.") ) {
      System.out.println(name);
      return null;
    } else {
      return super.loadClass( name, resolve );
    }
  }
  
  public static void main(String [] args) throws Exception {
    System.err.println("starting...");
    ClassDumperClassLoader loader = new ClassDumperClassLoader(ClassDumperClassLoader.class.getClassLoader());
    final Class c = loader.loadClass( "com.valmedex.JSup.ClassTranslateTable");
    final Class [] parType = new Class[]{ClassLoader.class};
    final Method m = c.getDeclaredMethod("classTranslateTableMain",parType);
    final Object [] par = new Object[]{loader};
    // The target is null because classTranslateTableMain is static.
    m.invoke(null,par);
  }
  
}

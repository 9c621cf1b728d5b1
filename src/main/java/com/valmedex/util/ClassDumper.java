/*
 * Prints to standard output the Java source of a class ClassTranslateTable in the package given as
 * the second argument. Its method calls Class.forName on every .class file in the directory given
 * as the first argument, printing each name first.
 */
package com.valmedex.util;

import java.io.File;

// Creates ClassTranslateTable.java from existing classes in directory
public class ClassDumper {
  
  public static void main(String [] args) {
    String path=args[0], packageName=args[1];
    final File pathFile = new File( path );
    String [] classFileNames = pathFile.list();
    System.out.println( "package " + packageName + ";\n" );
    System.out.println( "import java.lang.*;" );
    System.out.println( "import java.util.*;" );
    System.out.println( "import java.io.*;" );
    System.out.println( "public class ClassTranslateTable {" );
    System.out.println( "  public static void classTranslateTableMain( ClassLoader loader ) throws Exception { " );
    // File names are walked from last to first in the order that File.list returns them; files
    // other than .class files are skipped.
    for ( int i=classFileNames.length-1; i>=0; i--) {
      if ( classFileNames[i].endsWith( ".class" ) ) {
        // For example, Foo$1.class in package p yields p.Foo$1.
        String className = packageName + "." + classFileNames[i].substring(0,classFileNames[i].length()-".class".length());
        if (className.startsWith( "com.valmedex.JSup.MBTcpIp$" ) ) continue;
        if (className.startsWith( "com.valmedex.JSup.Reflect" ) ) continue;
        for( String s = className;;) {
          int p = s.indexOf( '$' );
          if ( p < 0 ) break;
          s = s.substring(0,p) + '.' + s.substring(p+1);
        }
        // Each generated line prints the class name and then loads it, ignoring classes that
        // cannot be found.
        System.out.println( "    try { System.out.print( \"" + className + " \" ); Class.forName(\"" + className + "\"); } catch(ClassNotFoundException e) {}" );
      }
    }
    System.out.println( "} }" );
  }
  
}

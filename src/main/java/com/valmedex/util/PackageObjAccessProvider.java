package com.valmedex.util;

import com.valmedex.pub.Tools;

import java.lang.reflect.Field;
import java.util.TreeMap;
import java.util.logging.Level;

/**
 * A class to provide link of an expanded rights package with the original one.
 * It serves as the provider of its own package too (plain reflection), for the util classes that are GStreamable.Auto.
 */
public class PackageObjAccessProvider {
	/**
	 * A package maps either to its provider or to the classDoesntExist marker, so a failed class
	 * lookup is not repeated.
	 */
	private final static TreeMap/*<String, PackageObjAccessProvider|ClassDoesntExist>*/
			packageMap = new TreeMap/*<String, PackageObjAccessProvider|ClassDoesntExist>*/();

	/**
	 * Only a negative-cache marker; its field accessors are never reached, because a lookup that
	 * finds it throws ClassNotFoundException first.
	 */
	private static class ClassDoesntExist extends PackageObjAccessProvider {
		public Object getObjectField(Field field, Object obj) throws IllegalArgumentException, IllegalAccessException {throw new Error();}
		public void setObjectField(Field field, Object obj, Object val) throws IllegalArgumentException, IllegalAccessException {throw new Error();}
		public Object newInstanceOf(Object owner, Class c, String className) throws IllegalArgumentException {
			try {
				return c.newInstance();
			}	catch (Throwable e) {
				AFLogger.genericLog(Level.WARNING, "PackageObjAccessProvider", "can't instantiate class " + c.getName(), e);
				throw new IllegalArgumentException();
			}
		}
	}
	private final static ClassDoesntExist classDoesntExist = new ClassDoesntExist();

	public static PackageObjAccessProvider getObjAccessProviderFor(/*not null*/ Class cl) throws ClassNotFoundException {
		return getObjAccessProviderFor(cl.getPackage());
	}

	public static PackageObjAccessProvider getObjAccessProviderFor(/*could be null*/ Package packg) throws ClassNotFoundException {
		PackageObjAccessProvider provider;
		if (packg == null)
			throw new ClassNotFoundException();
		String name = packg.getName();
		synchronized (packageMap) {
			provider = (PackageObjAccessProvider) packageMap.get(name);
			if (provider == classDoesntExist)
				throw new ClassNotFoundException();
			if (provider != null) 
				return provider;
			try {
				// The provider must be a class named PackageObjAccessProvider in the same package
				// as the field's declaring class, with a public no-arg constructor.
				Class c = Class.forName(name + ".PackageObjAccessProvider");
				provider = (PackageObjAccessProvider)c.newInstance();
			} 
			catch (ClassNotFoundException e) {
				// Only a missing class is cached; instantiation and cast failures become Errors
				// and are not remembered.
				packageMap.put(name, classDoesntExist);
				throw e;
			}
			catch (InstantiationException e) {throw new Error("InstantiationException: " + e.getMessage());} 
			catch (IllegalAccessException e) {throw new Error("IllegalAccessException: " + e.getMessage());} 
			catch (ClassCastException e) {throw new Error(name + ".PackageObjAccessProvider classs does not extend com.valmedex.util.PackageObjAccessProvider class");} 

			packageMap.put(name, provider);
			return provider;
		}
	}

	private final static ThreadLocal<Field> currentFailedField = new ThreadLocal<Field>();

	protected static Object utilGetObjectField(Field field, Object obj) throws IllegalArgumentException, IllegalAccessException {
		try {
			return field.get(obj);
		}	catch (IllegalAccessException e) {
			// The provider's getObjectField may call back here for the same field; the
			// thread-local turns that recursion into a rethrow instead of a stack overflow.
			if (Tools.equal(currentFailedField.get(), field)) 
				throw e;
			currentFailedField.set(field);
			PackageObjAccessProvider poap = getObjAccessProviderFor(field, obj); 
			if (poap == null)
				throw e;
			return poap.getObjectField(field, obj);
		} finally {
			// Cleared on every exit, so an earlier failure cannot suppress delegation for a later
			// access on this thread.
			currentFailedField.set(null);
		}
	}
	
	protected static void utilSetObjectField(Field field, Object obj, Object val) throws IllegalArgumentException, IllegalAccessException {
		try {
			field.set(obj, val);
		}	catch (IllegalAccessException e) {
			// The same recursion guard as the get path.
			if (Tools.equal(currentFailedField.get(), field)) 
				throw e;
			currentFailedField.set(field);
			PackageObjAccessProvider poap = getObjAccessProviderFor(field, obj); 
			if (poap == null)
				throw e;
			poap.setObjectField(field, obj, val);
		} finally {
			currentFailedField.set(null);
		}
	}
	
	public Field[] getClassDeclaredFields(Class c) throws SecurityException {
		return c.getDeclaredFields(); 
	}
	public Object getObjectField(Field field, Object obj) throws IllegalArgumentException, IllegalAccessException {return field.get(obj);}
	public void setObjectField(Field field, Object obj, Object val) throws IllegalArgumentException, IllegalAccessException {field.set(obj, val);}
	
	/**
	 * Return an instance of the passed Class associated with the owner.
	 * @param owner the owner the passed Class belongs to.
	 * @param c the Class to be instantiated.
	 * @param className the name of the class to be instantiated.
	 * @return a new instance of the class for that owner.
	 */
	public Object newInstanceOf(Object owner, Class c, String className) {throw new IllegalArgumentException();}

	/**
	 * Translate a class name, if necessary; by default it is returned unchanged.
	 * @param className the class name to translate.
	 * @return the translated class name.
	 * @throws IllegalArgumentException
	 */
	public String translateClassName(String className) throws IllegalArgumentException {
		return className;
	}


	private static PackageObjAccessProvider getObjAccessProviderFor(Field field, Object obj) {
		try {
			// A missing provider maps to null so callers rethrow the original
			// IllegalAccessException.
			return PackageObjAccessProvider.getObjAccessProviderFor(field.getDeclaringClass());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

}

package com.valmedex.util.GStreamable;

import com.valmedex.pub.SortedList;
import com.valmedex.pub.Tools;
import com.valmedex.util.AFLogger;
import com.valmedex.util.PackageObjAccessProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * A class that implements GStreamable can be written out and read in using the {@link ObjWriter}
 * and {@link ObjReader} classes.
 */
public interface GStreamable {
	/**
	 * Suffix appended to the names of compressed archive files.
	 */
	public static final String COMPRESSED_FILE_SUFFIX = "_zip";
	/**
	 * Suffix appended to the names of newly written archive files.
	 */
	public static final String NEW_FILE_SUFFIX = ".new";
	/**
	 * Suffix appended to the names of backup archive files.
	 */
	public static final String BAK_FILE_SUFFIX = ".bak";
	/**
	 * An ObjWriter will call this method to write this instance out
	 * @param w the ObjWriter that will be used for writing
	 * @throws GStreamException if some errors occur
	 */
	public void writeTo(ObjWriter w) throws GStreamException;
	/**
	 * Reads the object data from the given ObjReader
	 * @param r the ObjReader that will be used for reading
	 * @throws GStreamException if some errors occur
	 */
	public void readFrom(ObjReader r) throws GStreamException;
	/**
	 * Called for a field whose value is still to be read from the ObjReader.
	 * @param r the ObjReader doing the read
	 * @param objKeyName the name of the field
	 * @return true if the key was recognized
	 * @throws GStreamException if an error occurs
	 */
	public boolean readField(ObjReader r, String objKeyName) throws GStreamException;
	/**
	 * Called for a field whose value has already been read as an object.
	 * @param objKeyName the name of the field
	 * @param val the value of the field
	 * @return true if the key was recognized
	 * @throws GStreamException if an error occurs
	 */
	public boolean readField(String objKeyName, Object val) throws GStreamException;
	/**
	 * Hook method receiving the object that contains this one.
	 * @param objContainer the containing object
	 */
	public void setContainer(Object objContainer);
	/**
	 * Hook method called when this object, after being read, has been discarded.
	 */
	public void discarded();
	public static interface SubObjectBufferizer extends GStreamable {
		public void readSubObject(ObjReader objReader);
	}
	/**
	 * Objects whose fields are written and read automatically.
	 */
	public static interface Auto {
		public static interface SkipZero extends Auto {
		}
		public static interface SkipFalse extends Auto {
		}
		public static interface Skip extends SkipFalse, SkipZero {
		}
		/**
		 * An Auto object that also writes and reads special fields.
		 */
		public static interface HasSpecial extends Auto {
			public static final String SETCONTAINER = "setContainer()";
			public static interface SkipZero extends HasSpecial, Auto.SkipZero {
			};
			public static interface SkipFalse extends HasSpecial, Auto.SkipFalse {
			};
			public static interface Skip extends HasSpecial, Auto.SkipFalse, Auto.SkipZero {
			};
			/**
			 * Hook method to write a special field.
			 */
			public boolean writeSpecialField(ObjWriter w, String partialKey) throws GStreamException;
			/**
			 * Hook method to read a special field.
			 */
			public boolean readSpecialField(ObjReader r, String partialKey, Object val) throws GStreamException;
		}
	}
	public static interface StringableObject {
		/**
		 * Reads an object from a string value
		 * @param serializedObject is the serialized version of the object
		 */
		void readObjAsStringFromStream(String serializedObject);
		/**
		 * Write the object out to a string
		 * @return the serialized version of the object
		 */
		String getObjAsStringForStream();
	}
	/**
	 * Marker interface.
	 */
	public static interface IgnoreSubclass {
	}
	/**
	 * An abstract class to make easier to implement the GStreamable interface
	 *<p>
	 * This class includes default implementations of the read methods listed in GStreamable
	 * @see GStreamable#readFrom(ObjReader)
	 * @see GStreamable#readField(ObjReader, java.lang.String)
	 * @see GStreamable#setContainer(Object)
	 */
	public static abstract class ObjReaderAdapter implements GStreamable {
		public ObjReaderAdapter() {
		}
		public boolean readField(ObjReader r, String key) throws GStreamException {
			return false;
		}
		public boolean readField(String key, Object obj) throws GStreamException {
			return false;
		}
		public void readFrom(ObjReader r) throws GStreamException {
			r.defaultReadFrom(this);
		}
		public void writeTo(ObjWriter w) throws GStreamException {
			// This adapter only reads; writing through it always throws unless a subclass
			// overrides writeTo.
			throw new Error("GStreamable.ObjReaderAdapter.writeTo(ObjWriter) called");
		}
		public void setContainer(Object objContainer) {
		}
		public void discarded() {
		}
	}
	/**
	 * Writes every object of a collection under the same key, with or without its type.
	 */
	public static class CollectionWriter extends ObjReaderAdapter {
		protected final Collection<? extends GStreamable> collection;
		protected final String key;
		protected final boolean withType;
		public CollectionWriter(Collection<? extends GStreamable> collection, String key, boolean withType) {
			this.collection = collection;
			this.key = key;
			this.withType = withType;
		}
		public void writeTo(ObjWriter w) throws GStreamException {
			for( GStreamable obj: collection ) {
				// With the type the reader can rebuild each element's class; without it the reader
				// side must create the objects itself.
				if( withType ) w.write(key, obj);
				else w.writeSingleObject(key, obj);
			}
		}
	}
	/**
	 * Puts every object read with the given key into a collection.
	 * @see CollectionWriter
	 */
	public static class CollectionReader<E> extends ObjReaderAdapter {
		protected final Collection<E> collection;
		protected final String key;
		protected final boolean withType;
		public CollectionReader(Collection<E> collection, String key, boolean withType) {
			this.collection = collection;
			this.key = key;
			this.withType = withType;
		}
		public boolean readField(String key, Object obj) throws GStreamException {
			if( key.equals(this.key) ) {
				// Unchecked cast: an element of the wrong type is only noticed when the collection
				// is used.
				collection.add((E)obj);
				return true;
			} else return false;
		}
		public boolean readField(ObjReader r, String key) throws GStreamException {
			if( key.equals(this.key) ) {
				// Needs a subclass that overrides createNewObject; the default always throws.
				E obj = createNewObject();
				((GStreamable)obj).readFrom(r);
				collection.add((E)obj);
				return true;
			} else return false;
		}
		/**
		 * Creates a new object for reading from the stream
		 */
		protected E createNewObject() {
			throw new UnsupportedOperationException("Not yet implemented");
		}
	}
	/**
	 * Utility methods for deep copies of GStreamable and GStreamable.Auto objects,
	 * file name handling and reading/writing objects from/to streams.
	 */
	public static class GStreamableUtility {
		/**
		 * The provider of writers, readers and file access.
		 */
		private static ObjWriterObjReaderProvider objWriterObjReaderProvider = new DefaultObjWriterObjReaderProvider();
		/**
		 * Whether archives are compressed.
		 */
		private static boolean compress = true;
		/**
		 * @return the provider of writers, readers and file access
		 */
		public static ObjWriterObjReaderProvider getObjWriterObjReaderProvider() {
			return objWriterObjReaderProvider;
		}
		/**
		 * @param provider the provider of writers, readers and file access to use
		 */
		public static void setObjWriterObjReaderProvider(ObjWriterObjReaderProvider provider) {
			objWriterObjReaderProvider = provider;
		}
		/**
		 * Enables or disables the compression of archives
		 */
		public static void setCompressArchives(boolean compressArchives) {
			compress = compressArchives;
		}
		/**
		 * @see #setCompressArchives(boolean)
		 * @return true if compress archives is set
		 */
		public static boolean getCompressArchive() {
			return compress;
		}
		/**
		 * Makes a new deep copy of the given GStreamable object and returns it.
		 */
		public static Object cloneGStreamableObj(GStreamable obj) {
			return cloneGStreamableObj(obj, null);
		}
		/**
		 * Same as {@link GStreamableUtility#cloneGStreamableObj(GStreamable)} but reads the copy
		 * with the given container
		 */
		public static Object cloneGStreamableObj(GStreamable obj, GStreamable container) {
			// A null object yields null, not an exception; write errors are logged and rethrown as
			// an Error, so callers need no checked exception.
			if( obj==null ) return null;
			try {
				Class objClass = obj.getClass();
				Vector v = new Vector(50, 100);
				ObjWriter out = ObjWriter.createInstance(v, objClass);
				// The "cloning" property and the "clonedObj" entry let objects being written or
				// read tell a copy apart from a normal save.
				out.properties.setProperty("cloning", "true");
				out.write("theObj", obj);
				out.close();
				ObjReader in = ObjReader.createInstance(v.iterator(), objClass);
				in.properties.setProperty("cloning", "true");
				in.properties.put("clonedObj", obj);
				return in.getSingleObjectAndClose("theObj", container);
			}
			catch( GStreamException e ) {
				AFLogger.genericExceptionLog(e);
				throw new Error("Error cloning GStreamable object");
			}
		}
		/**
		 * Writes 'toClone' under 'key' and lets 'container' read the copy as a sub-object
		 */
		public static void cloneGStreamableObjFor(GStreamable container, String key, GStreamable toClone) throws GStreamException {
			if( toClone==null) return;
			Class objClass = toClone.getClass();
			Vector v = new Vector(50, 100);
			ObjWriter out = ObjWriter.createInstance(v, objClass);
			out.setWriterList(v);
			out.properties.setProperty("cloning", "true");
			out.write(key, toClone);
			out.close();
			ObjReader in = ObjReader.createInstance(v.iterator(), objClass);
			in.properties.setProperty("cloning", "true");
			in.properties.put("clonedObj", toClone);
			try {
				// Moves the reader onto the written key so that the container reads the value and
				// not the key line.
				in.getNextKey();
				// The container must recognize the key as a sub-object, otherwise the copy is
				// reported as an error.
				if( !in.readSubObject(container, container) )
					throw new GStreamException("container did not recornized cloned object");
			}
			finally {
				in.close();
			}
		}
		/**
		 * Writes 'toCopy' under 'key' and lets 'container' read the copy as a field
		 */
		public static void readCopyOfGStreamableObjIn(GStreamable container, String key, GStreamable toCopy) throws GStreamException {
			if( toCopy == null ) return;
			Class objClass = toCopy.getClass();
			Vector v = new Vector(50, 100);
			ObjWriter out = ObjWriter.createInstance(v, objClass);
			out.setWriterList(v);
			out.properties.setProperty("cloning", "true");
			out.writeSingleObject(key, toCopy);
			out.close();
			ObjReader in = ObjReader.createInstance(v.iterator(), objClass);
			in.properties.setProperty("cloning", "true");
			in.properties.put("clonedObj", toCopy);
			try {
				in.getNextKey();
				// Unlike cloneGStreamableObjFor, the copy is written without type data and the
				// container reads it as a plain field.
				if( !container.readField(in, key) )
					throw new GStreamException("container did not recornized cloned object");
			}
			finally {
				in.close();
			}
		}
		/**
		 * Writes out 'source' and reads the written data into 'dest'
		 */
		public static void pipeObjects(GStreamable source, GStreamable dest) throws GStreamException {
			if( source==null) return;
			Class objClass = source.getClass();
			Vector v = new Vector(50, 100);
			ObjWriter out = ObjWriter.createInstance(v, objClass);
			out.setWriterList(v);
			out.properties.setProperty("piping", "true");
			out.writeSingleObjectAndClose("pipedObj", source);
			ObjReader in = ObjReader.createInstance(v.iterator(), objClass);
			try {
				// The reader must be past the "pipedObj" key before dest reads the fields.
				in.getNextKey();
				in.properties.setProperty("piping", "true");
				in.properties.put("pipedObj", source);
				// dest receives source's fields directly, so the two need not be the same class.
				dest.readFrom(in);
			}
			finally {
				in.close();
			}
		}
			/**
			 * Makes a new deep copy of the given GStreamable.Auto object and returns it.
			 */
			public static Object cloneAutoObj(Auto obj) {
			if( obj == null ) return null;
			Vector v = new Vector(50, 100);
			try {
				Class objClass = obj.getClass();
				ObjWriter out = ObjWriter.createInstance(v, objClass);
				out.setWriterList(v);
				out.properties.setProperty("cloning", "true");
				out.write("theObj", obj);
				out.close();
				ObjReader in = ObjReader.createInstance(v.iterator(), objClass);
				in.properties.setProperty("cloning", "true");
				in.properties.put("clonedObj", obj);
				return in.getSingleObjectAndClose("theObj");
			}
			catch( GStreamException e ) {
				AFLogger.genericExceptionLog(e);
				throw new Error("Error cloning GStreamable object");
			}
		}
		/**
		 * Tells whether the compressed version of the file exists
		 * @see #existsOrExistsCompressed(File)
		 * @see #removeCompressedAndBackExtensions(File)
		 */
		public static boolean existsCompressed(File file) {
			return objWriterObjReaderProvider.exists(new File(file.getAbsolutePath() + COMPRESSED_FILE_SUFFIX));
		}
		/**
		 * Tells whether the file or its compressed version exists
		 * @see #existsCompressed(File)
		 * @see #removeCompressedAndBackExtensions(File)
		 */
		public static boolean existsOrExistsCompressed(File file) {
			// The compressed name is checked first; true when either file is present.
			return existsCompressed(file) || objWriterObjReaderProvider.exists(file);
		}
		/**
		 * Removes a trailing ".bak" and then a trailing "_zip" (ignoring case) from the file name
		 * @see #removeCompressedAndBackExtensions(String)
		 * @see #existsCompressed(File)
		 * @see #existsOrExistsCompressed(File)
		 */
		public static File removeCompressedAndBackExtensions(File file) {
			String name = file.getName();
			// ".bak" is removed before "_zip", so "a_zip.bak" becomes "a", but "a.bak_zip" only
			// becomes "a.bak".
			if( name.toLowerCase().endsWith(".bak") )
				name = Tools.left(name, -".bak".length());
			if( name.toLowerCase().endsWith("_zip") )
				name = Tools.left(name, -"_zip".length());
			return new File(file.getParent(), name);
		}
		/**
		 *  @see #removeCompressedAndBackExtensions(File)
		 */
		public static String removeCompressedAndBackExtensions(String filePath) {
			if( filePath.toLowerCase().endsWith(".bak") )
				filePath = Tools.left(filePath, -".bak".length());
			if( filePath.toLowerCase().endsWith("_zip") )
				filePath= Tools.left(filePath, -"_zip".length());
			return filePath;
		}
		/**
		 * Unlink the file passed to this and the bak, zipped, and bak_zipped version of it
		 * @return true if at least one file was deleted
		 */
		public static boolean unlinkFileAndCompressedAndBackup(String filePath) {
			boolean toRet = false;
			// Goes straight to File.delete and not through the configured provider, unlike the
			// exists checks.
			toRet |= (new File(filePath)).delete();
			toRet |= (new File(filePath + COMPRESSED_FILE_SUFFIX)).delete();
			toRet |= (new File(filePath + BAK_FILE_SUFFIX)).delete();
			toRet |= (new File(filePath + BAK_FILE_SUFFIX + COMPRESSED_FILE_SUFFIX)).delete();
			return toRet;
		}
		/**
		 * Converts a list of alternating keys and values into indented "key=value" lines
		 */
		public static String keyValueListToString(List list) {
			final int indentStep = 2;
			int indent = 0;
			// Initial capacity guess of seven characters per list element, for example 140 for a
			// list of 20 items.
			StringBuffer s = new StringBuffer(list.size() * 7);
			Iterator iter = list.iterator();
			while( iter.hasNext() ) {
				String key = (String)iter.next();
				String value = (String)iter.next();
				// A "}" key closes a block, so the indent shrinks before the line is printed; a
				// value ending in "{" opens one and grows the indent for the following lines.
				if( key.equals("}") ) indent -= indentStep;
				s.append( ObjWriter.SPACES.substring(0, indent)).append(key)
					.append( "=" ).append(value).append("\n");
				if( value.endsWith("{") ) indent += indentStep;
			}
			return s.toString();
		}
			/**
			 * Writes to an OutputStream the gstreamable obj under the given key;
			 * if <code>deflate</code> a deflater output stream is used to compress before writing to the
			 * primary output stream
			 * @param os the OutputStream object will be written
			 * @param obj the object to write
			 * @param key the key of the object
			 * @param deflate if true the output is compressed
			 * @see #readFromBAIS
			 */
			public static void writeToOS(OutputStream os, GStreamable obj, String key, boolean deflate) throws GStreamException {
				// The wrapping deflater is closed with the writer, which finishes the compressed
				// data; the data must be read back with inflate set to true.
				os = deflate ? new DeflaterOutputStream(os) : os;
				ObjWriter out = ObjWriter.createInstance(os);
				out.writeSingleObjectAndClose(key, obj);
			}
			/**
			 * Writes to a Writer the gstreamable obj under the given key
			 * @see #readFromReader
			 */
			public static void writeToWriter(Writer w, GStreamable obj, String key) throws GStreamException {
				ObjWriter out = ObjWriter.createInstance(w);
				out.writeSingleObjectAndClose(key, obj);
			}
			/**
			 * Reads the object under the given key from the stream, inflating it if requested
			 */
			public static void readFromBAIS(ByteArrayInputStream bais, GStreamable obj, String key, boolean inflate) throws GStreamException {
				// inflate must match the deflate flag used when writing, or parsing fails.
				InputStream is = inflate ? new InflaterInputStream(bais) : bais;
				ObjReader r = ObjReader.createInstance(is);
				r.parseSingleObject(key, obj);
			}
			/**
			 * Reads the object under the given key from the Reader
			 */
			public static void readFromReader(Reader r, GStreamable obj, String key) throws GStreamException {
				ObjReader rOO = ObjReader.createInstance(r);
				rOO.parseSingleObject(key, obj);
			}
			/**
			 * Reads the object under the given key from the byte array, inflating it if requested
			 */
			public static void readFromByteAr(byte[] byteAr, GStreamable obj, String key, boolean inflate) throws GStreamException {
				ByteArrayInputStream bais = new ByteArrayInputStream(byteAr);
				readFromBAIS(bais, obj, key, inflate);
			}
	} //end of GStreamableUtility
		/**
		 * Provides ObjWriters, ObjReaders, streams and file operations.
		 */
		public static interface ObjWriterObjReaderProvider {
			public ObjWriter getObjWriterFor(OutputStream os, Class objClass);
			public ObjWriter getObjWriterFor(Writer os, Class objClass);
			public ObjReader getObjReaderFor(InputStream is, Class objClass);
			public ObjReader getObjReaderFor(Reader is, Class objClass);
			public InputStream getInputStreamFor(File file) throws FileNotFoundException;
			public OutputStream getOutputStreamFor(File file) throws FileNotFoundException;
			public boolean renameTo(File from, File to);
			public boolean delete(File file);
			public boolean exists(File file);
			public long lastModified(File file);
			public long length(File file);
		}
		/**
		 * A standard implementation of the {@link ObjWriterObjReaderProvider ObjWriterObjReaderProvider}
		 * that is used by default.
		 */
		public static class DefaultObjWriterObjReaderProvider implements ObjWriterObjReaderProvider {
			public ObjReader getObjReaderFor(InputStream is, Class objClass) {
				return new ObjReader(is);
			}
			public ObjReader getObjReaderFor(Reader is, Class objClass) {
				return new ObjReader(is);
			}
			public ObjWriter getObjWriterFor(OutputStream os, Class objClass) {
				return new ObjWriter(os);
			}
			public ObjWriter getObjWriterFor(Writer os, Class objClass) {
				return new ObjWriter(os);
			}
			public InputStream getInputStreamFor(File file) throws FileNotFoundException {
				return new FileInputStream(file);
			}
			public OutputStream getOutputStreamFor(File file) throws FileNotFoundException {
				return new FileOutputStream(file);
			}
			public boolean renameTo(File from, File to) {
				return from.renameTo(to);
			}
			public boolean delete(File file) {
				return file.delete();
			}
			public boolean exists(File file) {
				return file.exists();
			}
			public long lastModified(File file) {
				return file.lastModified();
			}
			public long length(File file) {
				return file.length();
			}
		}
		/**
		 * Saves a copy of an object in an in-memory buffer, from which copies can be read back
		 * and which can be compared with other objects.
		 *<p>
		 * This object is not thread safe.
		 */
		public static class ObjSaver<E> {
			/**
			 * Holds the written key/value data; equal objects give element-by-element equal
			 * buffers.
			 */
			private final Vector v = new Vector(50, 100);
			private Class objClass;
			public ObjSaver() {
			}
			/**
			 * @see #put(GStreamable)
			 * @param o the object to save (copy)
			 */
			public ObjSaver(GStreamable o) {
				this();
				put(o);
			}
			/**
			 * @see #put(Auto)
			 * @param o the object to save (copy)
			 */
			public ObjSaver(Auto o) {
				this();
				put(o);
			}
			/**
			 * Returns a writer on the given stream
			 */
			protected final ObjWriter getObjWriter(OutputStream os) {
				return ObjWriter.createInstance(os);
			}
			/**
			 * @see #getObjWriter(java.io.OutputStream)
			 */
			protected final ObjReader getObjReader(InputStream is) {
				return ObjReader.createInstance(is);
			}
			/**
			 * @see #getObjWriter(java.io.OutputStream)
			 */
			protected final ObjWriter getObjWriter(Vector v) {
				return ObjWriter.createInstance(v);
			}
			/**
			 * @see #getObjWriter(java.util.Vector)
			 */
			protected final ObjReader getObjReader(Vector v) {
				return ObjReader.createInstance(v.iterator());
			}
			/**
			 * Writes the object with its type in the buffer, replacing any previously saved one
			 */
			public void put(GStreamable o) {
				// The buffer is cleared first, so putting null leaves the saver empty and get()
				// then returns null.
				v.clear();
				if( o==null ) {
					objClass=null;
					return ;
				}
				objClass = o.getClass();
				ObjWriter out = ObjWriter.createInstance(v, objClass);
				out.setWriterList(v);
				try {
					out.writeSingleObjectWithTypeAndClose("savedObj", o);
				}
				catch( GStreamException e ) {
					// Write failures become an Error, so put needs no checked exception.
					throw new Error("GStreamable.ObjSave.put() cought a GStreamException: "+e.getMessage());
				}
			}
			/**
			 * @see #put(GStreamable)
			 */
			public void put(Auto o) {
				v.clear();
				if( o==null ) {
					objClass=null;
					return ;
				}
				objClass = o.getClass();
				ObjWriter out = ObjWriter.createInstance(v, objClass);
				out.setWriterList(v);
				try {
					out.writeSingleObjectWithTypeAndClose("savedObj", o);
				}
				catch( GStreamException e ) {
					throw new Error("GStreamable.ObjSave.put() cought a GStreamException: "+e.getMessage());
				}
			}
			/**
			 * Reads the object from the inner buffer
			 * @return a new copy of the saved object, or null if no object was saved
			 */
			public E get() {
				// Each call reads a new object from the same buffer, so the saved data can be read
				// any number of times.
				if( v.size()==0 ) return null;
				ObjReader in = ObjReader.createInstance(v.iterator(), objClass);
				in.setKeyValueIterator(v.iterator());
				try {
					return (E) in.getSingleObjectAndClose("savedObj");
				}
				catch( GStreamException e ) {
					throw new Error("GStreamable.ObjSave.get() cought a GStreamException: "+e.getMessage());
				}
			}
			/**
			 * Reads the data saved in the buffer into the given object.
			 * @see #put(Auto)
			 * @see #get()
			 * @param o the object to parse read object data into
			 */
			public void parseObj(GStreamable o) {
				// Unlike get(), an empty saver is an error here, because there is no data to parse
				// into the object.
				if( v.size()==0 ) throw new Error("Empty ObjSaver");
				ObjReader in = ObjReader.createInstance(v.iterator(), objClass);
				in.setKeyValueIterator(v.iterator());
				try {
					// Checks that the first key is the one written by put before the object reads
					// its fields.
					in.nextLineAssert("savedObj", null);
					o.readFrom(in);
				}
				catch( GStreamException e ) {
					throw new Error("GStreamable.ObjSave.get() cought a GStreamException: "+e.getMessage());
				}
				finally {
					try { in.close(); }
					catch( GStreamException e ){ throw new Error(e); }
				}
			}
			/**
			 * Wraps the object in a newly created {@link ObjSaver} instance and compares it
			 * with this one.
			 * @see #equals(ObjSaver)
			 */
			public boolean equals(GStreamable o) {
				// Passing null builds an empty saver, so this is true only when this saver is
				// empty too.
				return equals( new ObjSaver(o) );
			}
			/**
			 * Wraps the object in a newly created {@link ObjSaver} instance and compares it
			 * with this one.
			 * @see #equals(ObjSaver)
			 */
			public boolean equals(Auto o) {
				return equals( new ObjSaver(o) );
			}
			/**
			 * Returns true if the saved data are the same. both can be empty
			 */
			public boolean equals(ObjSaver objSaver) {
				// Two empty savers compare equal; the comparison is on the written data, not on
				// object identity.
				int n = v.size();
				if( n != objSaver.v.size() ) return false;
				for( int i=0; i<n; i++ )
					if( ! v.get(i).equals(objSaver.v.get(i)) )
						return false;
				return true;
			}
		}
			/**
			 * Copies objects through an internal buffer that is cleared and reused at every write.
			 * @see ObjSaver
			 */
			public static class GStreamableBuffer {
				/**
				 * Copies source into dest using a new buffer
				 * @throws GStreamException if reading the copy fails
				 */
				public static void doCopy(GStreamable dest, GStreamable source) throws GStreamException {
					GStreamableBuffer buffer = new GStreamableBuffer();
					buffer.copyObjTo(dest, source);
				}
				private final Vector v = new Vector(50, 100);
				private Class objClass;
				public GStreamableBuffer() {
				}
					/**
					 * Same as {@link #write(String, GStreamable, boolean)} but wraps any GStreamException
					 * in an Error
					 * @see #write(String, GStreamable, boolean)
					 * @see #write(String, GStreamable.Auto, boolean)
					 */
					public void writeNOE(String key, GStreamable o, boolean saveTypeData) {
						try{
							write(key, o, saveTypeData);
						} catch(GStreamException e) {
							throw new Error("GStreamException: "+e.getMessage(), e);
						}
					}
					/**
					 * Writes the object in the buffer, replacing any previous content
					 * @see #writeNOE(String, GStreamable, boolean)
					 */
					public void write(String key, GStreamable o, boolean saveTypeData) throws GStreamException {
						// The buffer is reused, so every write discards the previous content;
						// writing null leaves it empty.
						v.clear();
						if( o==null ) {
							objClass=null;
							return ;
						}
						objClass = o.getClass();
						ObjWriter out = ObjWriter.createInstance(v, objClass);
						try {
							if( saveTypeData )
								out.writeSingleObjectWithTypeAndClose(key, o);
							else
								out.writeSingleObjectAndClose(key, o);
						}
						catch( GStreamException e ) {
							throw new Error("GStreamable.ObjSave.put() cought a GStreamException: "+e.getMessage());
						}
					}
					/**
					 * @see #write(String, GStreamable, boolean)
					 */
					public void write(String key, Auto o, boolean saveTypeData) throws GStreamException {
						v.clear();
						if( o==null ) {
							objClass=null;
							return ;
						}
						objClass = o.getClass();
						ObjWriter out = ObjWriter.createInstance(v, objClass);
						try {
							if( saveTypeData )
								out.writeSingleObjectWithTypeAndClose(key, o);
							else
								out.writeSingleObjectAndClose(key, o);
						}
						catch( GStreamException e ) {
							throw new Error("GStreamable.ObjSave.put() cought a GStreamException: "+e.getMessage());
						}
					}
					public ObjReader getObjReader() {
						// Returns null when the buffer is empty, so parseObjFrom and copyObjTo
						// fail with a NullPointerException after a null write.
						if( v.size()==0 ) return null;
						ObjReader r = ObjReader.createInstance(v.iterator(), objClass);
						return r;
					}
					/**
					 * Parses the buffered data into the given object
					 *<p>
					 * It's a call to <code>{@link #getObjReader()}.parseSingleObjectAndClose(key, o)</code>
					 */
					public void parseObjFrom(String key, GStreamable obj) throws GStreamException {
						getObjReader().parseSingleObjectAndClose(key, obj);
					}
					/**
					 * Writes source in the buffer and parses it into dest
					 */
					public void copyObjTo(GStreamable dest, GStreamable source) throws GStreamException {
						// Written without type data, so dest must already be of a class that can
						// take source's fields.
						write("copy", source, false);
						getObjReader().parseSingleObjectAndClose("copy", dest);
					}
					/**
					 * @see #copyObjTo(GStreamable, GStreamable)
					 */
					public void copyObjTo(Auto dest, Auto source) throws GStreamException {
						write("copy", source, false);
						ObjReader r = getObjReader();
						// The Auto target is wrapped in a reader adapter so it can be parsed like
						// any GStreamable.
						GStreamable wrapper = r.new AutoObjectReader(null, dest);
						r.parseSingleObjectAndClose("copy", wrapper);
					}
			}

	/**
	 * A TreeMap that can be written and read as a GStreamable.
	 */
	public class TreeMapGStreamable<K, V> extends TreeMap<K, V> implements GStreamable {
		public TreeMapGStreamable() {
			super();
		}
		public TreeMapGStreamable(Map<? extends K, ? extends V> contents) {
			super(contents);
		}
		public TreeMapGStreamable(SortedMap<? extends K, ? extends V> contents) {
			// TreeMap(Map) would drop the comparator of a map of this wildcard type
			super((Comparator<? super K>) contents.comparator());
			putAll(contents);
		}
		/**
		 * Puts a field read from the stream in the map
		 * @see #canAdd(java.lang.String)
		 */
		protected void loadingPut(String key, Object o) {
			put((K)key, (V)o);
		}
		/**
		 * Clearing first makes the read replace the contents instead of merging with them.
		 */
		public synchronized void readFrom(ObjReader r) throws GStreamException {
			clear();
			r.defaultReadFrom(this);
		}
		/**
		 * Returns true even when canAdd rejects the key, so rejected fields are consumed and
		 * skipped rather than reported as unknown.
		 */
		public boolean readField(String key, Object value) throws GStreamException {
			key = ObjReader.decodeKey(key);
			if( canAdd(key) ) {
				loadingPut(key, value);
			}
			return true;
		}
		/**
		 * Values read this way are always strings, so a map that held numbers before writing gets
		 * strings back.
		 */
		public boolean readField(ObjReader r, String key) throws GStreamException {
			key = ObjReader.decodeKey(key);
			if( canAdd(key) )
				loadingPut(key, r.getStringV());
			return true;
		}
		public synchronized void writeTo(ObjWriter w) throws GStreamException {
			for( java.util.Iterator iter = entrySet().iterator(); iter.hasNext();  ) {
				java.util.Map.Entry entry = (java.util.Map.Entry)iter.next();
				String key = w.encodeKey(entry.getKey().toString());
				Object v = entry.getValue();
				if( v instanceof GStreamable )
					w.write(key, (GStreamable)v);
				else if( v instanceof Auto ) {
					w.write(key, (Auto)v);
				}
				else w.write(key, v.toString());
			}
		}
		public void setContainer(Object o) {
		}
		public void discarded() {
		}
		/** Override to check whether a key read from the stream can be added
		 * @return true allows adding this key
		 */
		public boolean canAdd(String key) {
			return true;
		}

	}
	/**
	 * Exposes a Properties object as a GStreamable whose keys and values are all strings.
	 */
	public static class PropertiesGStreamable implements GStreamable {
		private final Properties prop;
		/**
		 * @param prop the properties that are written and that take the read data
		 */
		public PropertiesGStreamable(Properties prop) {
			this.prop = prop;
		}
		public PropertiesGStreamable() {
			prop = new Properties();
		}
		public Properties getProperties() {
			return prop;
		}
		public void writeTo(ObjWriter w) throws GStreamException {
			// Entries are sorted by key so the same properties always produce the same output
			// order.
			SortedList<SortableEntry> v = new SortedList<SortableEntry>();
			for( java.util.Map.Entry entry: prop.entrySet() )
				v.add(new SortableEntry(entry.getKey().toString(), entry.getValue().toString()));
			for( SortableEntry entry: v )
				w.write(w.encodeKey(entry.key), entry.value);
		}
		public void readFrom(ObjReader r) throws GStreamException {
			r.defaultReadFrom(this);
		}
		public boolean readField(ObjReader r, String key) throws GStreamException {
			// Every field is accepted as a string property, so this object never reports an
			// unknown key.
			prop.setProperty(ObjReader.decodeKey(key), r.getStringV());
			return true;
		}
		public boolean readField(String key, Object obj) throws GStreamException {
			return false;
		}
		public void setContainer(Object o) {
		}
		public void discarded() {
		}
		private static class SortableEntry implements Comparable<SortableEntry> {
			public final String key;
			public final String value;
			public SortableEntry(String key, String value) {
				this.key = key;
				this.value = value;
			}
			public int compareTo(SortableEntry o) {
				return this.key.compareTo(o.key);
			}
		}
	}
	/**
	 * Wraps any Map and records its class so that a map of the same class is rebuilt on reading.
	 */
	public static class MapGStreamable implements GStreamable {
		private Map map;
		/**
		 * @param map the map that is written and that takes the read data
		 */
		public MapGStreamable(Map map) {
			this.map = map;
		}
		/**
		 * Leaves the map null; when reading from the stream, the "$class$" field, which gives
		 * the map class name, must come first
		 */
		public MapGStreamable() {
		}
		/**
		 * Current mapped map
		 */
		public Map getMap() {
			return map;
		}
		public void writeTo(ObjWriter w) throws GStreamException {
			// Written first so that readField can create a map of the same class before any entry
			// arrives.
			w.write("$class$", map.getClass().getName());
			for( java.util.Iterator iter = map.entrySet().iterator(); iter.hasNext(); ) {
				java.util.Map.Entry entry = (java.util.Map.Entry)iter.next();
				// Keys go through encodeKey here and decodeKey on reading, so only the toString()
				// of a key survives a round trip.
				w.writeObj(w.encodeKey(entry.getKey().toString()), entry.getValue());
			}
		}
		public void readFrom(ObjReader r) throws GStreamException {
			r.defaultReadFrom(this);
		}
		/**
		 * The "$class$" field creates the map, so it must precede every other field; any other key
		 * seen while the map is still null fails the read.
		 */
		public boolean readField(ObjReader r, String key) throws GStreamException {
			key = ObjReader.decodeKey(key);
			if( key.equals("$class$") ) {
				String className = r.getStringV();
				try {
					Class c = Class.forName(className, false, MapGStreamable.class.getClassLoader());
					if( !Map.class.isAssignableFrom(c) )
						throw new GStreamException("class "+className+" is not a Map subclass");
					try {
						map = (Map)c.newInstance();
					} catch(Throwable e ) {
						// Fallback when the class has no accessible no-argument constructor: the
						// package access provider builds the instance instead.
						map = (Map) PackageObjAccessProvider.getObjAccessProviderFor(c).newInstanceOf(null, c, className);
					}
					return true;
				} catch( ClassNotFoundException e ) {
					throw new GStreamException("Map class "+className+" not found", e);
				} catch( ClassCastException e ) {
					throw new GStreamException("class "+className+" is not a Map subclass", e);
				}
			} else if( map==null ) {
				throw new GStreamException("$class$ must be the first field in MapGStreamable data");
			}
			// Plain values are always stored as strings, whatever type they had when written.
			map.put(key, r.getStringV());
			return true;
		}
		/**
		 * Returns false even though the value is stored, so the reader treats the field as
		 * unrecognized; the map must already exist here or the put fails.
		 */
		public boolean readField(String key, Object obj) throws GStreamException {
			key = ObjReader.decodeKey(key);
			map.put(key, obj);
			return false;
		}
		public void setContainer(Object o) {
		}
		public void discarded() {
		}
	}
		public class SubObjectBuffer {
			private final StringBuffer gstreamBuffer = new StringBuffer();
		}


}

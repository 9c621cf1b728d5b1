/*
 * Reads a line-oriented key=value text format back into objects. Each advance through getNextKey
 * leaves the current entry in the shared key, value and byteAr fields, and the typed getters parse
 * them. A value ending in "{" opens a nested object: readSubObject resolves the class named before
 * the brace, lets the new object read its own lines until a "}" key, then hands it to the caller's
 * readField. Entries come from one of three sources: a byte-level QuickInputStreamReader over an
 * InputStream, a BufferedReader that joins lines ending in a backslash, or an iterator yielding
 * keys and values in turn. AutoObjectReader fills fields of GStreamable.Auto objects by
 * reflection. The static helpers open files, falling back to a "_zip" sibling that is read through
 * an inflater.
 */
package com.valmedex.util.GStreamable;

import com.valmedex.pub.GMTDate;
import com.valmedex.pub.Tools;
import com.valmedex.pub.UM;
import com.valmedex.util.AFLogger;
import com.valmedex.util.AFProgressMonitor;
import com.valmedex.util.AFProgressMonitorInputStream;
import com.valmedex.util.PackageObjAccessProvider;
import com.valmedex.util.Utility;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * Instances are made by the static createInstance and createFileInstance factories through the
 * ObjWriterObjReaderProvider, because both constructors are protected.
 */
public class ObjReader extends GStreamable.GStreamableUtility
{
	protected static final AFLogger orLogger = new AFLogger( "af.ObjReader", "ObjReader: " );

	/**
	 * Looked up by both hasProperty overloads.
	 */
	public final Properties properties = new Properties();
	private InputStream inputStream;
	private InputStreamReader _reader;
	/**
	 * When non-null, getNextKeyEOFException takes each key and its value from this iterator
	 * instead of reading text.
	 */
	private Iterator readIterator;
	private int vectIndex = 0;
	private Reader reader;
	/**
	 * Set only by the BufferedReader path of getNextKeyEOFException, after joining continuation
	 * lines, and returned by getLine.
	 */
	private String line;
	/**
	 * The current entry, overwritten by every advance; object is set only on the iterator path.
	 */
	protected String key;
	protected String value;
	protected Object object;
	/**
	 * Bytes decoded by QuickInputStreamReader from a $BYTEAR$_ line; readNextLine clears it at the
	 * start of each line.
	 */
	private byte[] byteAr;
	private QuickInputStreamReader quickReader;
	/**
	 * Incremented before every read attempt, including the one that hits end of input, and once
	 * per physical line on the BufferedReader path.
	 */
	private int lineNumber;
	/**
	 * Lets an object stand in for the real container; readSubObject and readAndReturnSubObject
	 * unwrap it before calling setContainer on the new object.
	 */
	public interface ContainerProxy
	{
		public GStreamable getActualContainer();
	}

	/**
	 * A non-null quickReader selects the fast byte-level path in getNextKeyEOFException.
	 */
	protected ObjReader( InputStream inputStream )
	{
		this.inputStream = inputStream;
		reader = quickReader = new QuickInputStreamReader(inputStream);
	}

	/**
	 * A reader that is not a BufferedReader is wrapped in one with a one-char buffer, with a
	 * logged warning unless it is a StringReader. A null reader leaves reader null, which
	 * createInstance(Iterator) relies on. inputStream stays null here, so close() does nothing for
	 * readers built this way.
	 */
	protected ObjReader( Reader _reader )
	{
		if (_reader != null)
			if (_reader instanceof BufferedReader)
				reader = _reader;
			else
			{
				reader = new BufferedReader(_reader, 1);
				if ( ! (_reader instanceof StringReader) )
					orLogger.log( Level.WARNING, "!!!!!! ObjReader has created a new BufferedReader(_reader, 1)", new Throwable() );
			}
		// A null quickReader forces the BufferedReader or iterator path.
		quickReader = null;
	}

	/** says if this ObjReader has the property with that key */
	public boolean hasProperty( String key )
	{
		return properties.getProperty( key ) != null;
	}

	/** says if this ObjReader has the property with that key and value */
	public boolean hasProperty( String key, String value )
	{
		String p = properties.getProperty( key );
		if ( p == null )
			return value == null;
		if ( value == null )
			return false;
		return p.equals( value );
	}

	public void setKeyValueIterator( Iterator iter )
	{
		readIterator = iter;
	}

	/**
	 * Wraps the current stream in decryption and builds a new quick reader over it. Bytes already
	 * buffered by the old quick reader are not seen by the new one, so this must be called before
	 * the first line is read.
	 */
	public void addCipher( Cipher cipher )
	{
		this.inputStream = new CipherInputStream( inputStream, cipher );
		reader = quickReader = new QuickInputStreamReader(inputStream);
	}

	public int getCurrentLineNumber()
	{
		return lineNumber;
	}

	/**
	 * Closes only when built from an InputStream; closing the QuickInputStreamReader also returns
	 * its byte buffer to the shared pool.
	 */
	public void close()
		throws GStreamException
	{
		if ( inputStream != null )
			try {
				reader.close();
			}
			catch( IOException e ) {
				throw new GStreamException( "ObjReader.close(): cought IOException:" + e.getMessage(), this );
			}
	}

	/**
	 * Works only when the stream is an AFProgressMonitorInputStream, as built by the monitored
	 * createFileInstance; any other stream makes the cast throw ClassCastException.
	 */
	public AFProgressMonitor getProgressMonitor()
	{
		return ((AFProgressMonitorInputStream)inputStream).getProgressMonitor();
	}

	/**
	 * Scratch buffer shared by all instances, so every use is under replaceBSLockObj; it grows but
	 * never shrinks.
	 */
	private static char[] replaceBSBuffer = new char[1024];
	private static int replaceBSBufferLen = replaceBSBuffer.length;
	private static final Object replaceBSLockObj = new Object();
	private static String replaceAllBackslashes( String s ) throws GStreamException
	{
		synchronized( replaceBSLockObj ) {
			int n, i = s.indexOf( '\\' );
			if ( i < 0 )
				return s;
			char[] v;
			n = s.length();
			if ( n > replaceBSBufferLen ) {
				// Grows to double the old size, or to n if that is larger: 1024 with n=1500 gives
				// 2048, and with n=5000 gives 5000.
				replaceBSBuffer = new char[ replaceBSBufferLen*2 >= n ? replaceBSBufferLen*2 : n ];
				replaceBSBufferLen = replaceBSBuffer.length;
			}
			v = replaceBSBuffer;
			s.getChars( 0, n, v, 0 );
			char c;
			// Characters before the first backslash are already in place, so writing starts there.
			int j = i;
			while( i < n ) {
				c = v[ i ];
				if ( c == '\\' ) {
					c = v[ ++i ];
					switch (c)
					{
						case 'n': v[ j++ ] = '\n'; break;
						case 'r': v[ j++ ] = '\r'; break;
						case 'e': v[ j++ ] = '='; break;
						case 'b': v[ j++ ] = '\\'; break;
						case 'u': v[ j++ ] = Utility.decodeUnicodeSequence( v, i+1 ); i += 4; break;
						default:
							throw new GStreamException( "invalid backslash sequence \\" + Character.toString(c) );
					}
				}
				else
					v[ j++ ] = c;
				i++;
			}
			// The String constructor copies the chars, so the shared buffer can be reused by the
			// next call.
			return new String( v, 0, j );
		}
	}

	/**
	 * Null passes through unchanged; otherwise the same escape decoding as values.
	 */
	public static String decodeKey( String key ) throws GStreamException
	{
		return key != null ? replaceAllBackslashes( key ) : null;
	}

	/** throws EOFException */
	public String getNextKeyEOFException() throws GStreamException, EOFException
	{
		if ( readIterator == null ) {
			if ( quickReader != null ) {
				// lineNumber counts the attempt even when readNextLine throws EOFException.
				try { lineNumber++;
					if ( quickReader.readNextLine() ) {
						try { value = replaceAllBackslashes( value ); }
						catch( GStreamException e ) { throw new GStreamException( e.getMessage(), e, this ); }
					}
					return key;
				}
				catch( EOFException e ) { throw e; }
				catch( IOException e )
					{ throw new GStreamException( "quickReader.readNextLine(): cought IOException:" + e.getMessage() + " at line " + getCurrentLineNumber(), e, this ); }
			}
			StringBuilder sb = null;
			try {
				String l;
				while ( true ) {
					lineNumber++;
					l = ((BufferedReader)reader).readLine();
					// A trailing backslash joins the next line with a newline: "a=x\" followed by
					// "y" gives the line "a=x" + "\n" + "y".
					if ( l != null && l.length() > 0 && l.charAt( l.length()-1 ) == '\\') {
						if ( sb == null )
							sb = new StringBuilder();
						sb.append( l, 0, l.length()-1 );
						sb.append( '\n' );
					} else
						break;
				}
				line = sb != null ? sb.append(l).toString() : l;
			}
			catch( EOFException e ) { throw e; }
			catch( IOException e )
			{
				orLogger.logMethod( Level.WARNING, "I/O exception", e );
				throw new GStreamException( "ObjReader.readNextLine(): cought IOException:" + e.getMessage()   + " at line " + getCurrentLineNumber(), e, this );
			}
			String l = line, v;
			if ( l == null )
				throw new EOFException();
			// Only the first '=' splits, so "k=a=b" gives key "k" and value "a=b"; a line with no
			// '=' becomes a key with an empty value.
			int p = l.indexOf( '=' );
			if ( p < 0 )
			{
				key = l.trim();
				v = "";
			} 
			else {
				key = l.substring( 0, p  ).trim();
				v = l.substring( p+1 );
				if( v.indexOf( '\\' ) >= 0 ) {
					try { v = replaceAllBackslashes( v ); }
					catch( GStreamException e ) { throw new GStreamException( e.getMessage(), e, this ); }
				}
			}
			value = v;
		} else {
			try {
				// Keys must be Strings or the cast throws. A non-String value leaves value as ""
				// and is reachable only through the object field.
				key = (String) readIterator.next();
				object = readIterator.next();
				value = object instanceof String ? (String)object : "";
			} catch ( NoSuchElementException e) {
				throw new EOFException();
			}
		}
		return key;
	}

	public String getLine( ) { return line; }
	public String getKey( ) { return key;	}
	public String getValue( ) { return value;	}

	/** throws GStreamException */
	public String getNextKey() throws GStreamException
	{
		try { return getNextKeyEOFException(); }
		catch ( EOFException e ) {
			throw new GStreamException( "ObjReader.getNextKey(): cought IOException:" + e.getMessage()
				+ " at line " + getCurrentLineNumber(), e, this );
		}
	}

	/** assures that nextKey()==k and nextValue()==v, if v!=null */
	public void nextLineAssert( String k, String v ) throws GStreamException
	{
		getNextKey();
		if(	  ! (key==null || key.equals(k) ||  key.equals( "$AUTO$_" + k )) ||
			  ! (v==null || (value).equals(v))
		  )
			throw new GStreamException( "Invalid format: line must be " + k + "=" + (v!=null?v:"" ) + ", instead of " + key + "=" + value, this );
	}

	/**
	 * Matches a "{" followed by one or more underscores at the very end of the value.
	 */
	private static final Pattern endBrackedRegex = Pattern.compile("\\{_+$");
	// a value ending with '{' followed by '_'s has one trailing '_' removed
	public String getStringV() {
		String v = value;
		if( v.endsWith( "_" ) )
		{
			Matcher matcher =  endBrackedRegex.matcher(v);
			if ( matcher.find() )
				return v.substring( 0, v.length()-1);
		}
		return v;
	}

	/**
	 * An empty value yields the char 0.
	 */
	public char getCharV() { return value.length()>0 ? value.charAt( 0 ) : 0; }

	/**
	 * The numeric getters throw NumberFormatException on text that does not parse; getBooleanV
	 * returns true only for "true", ignoring case.
	 */
	public int getIntV() { return Integer.parseInt( value );}

	public long getLongV() { return Long.parseLong( value ); }

	public float getFloatV() { return Float.parseFloat( value ); }

	public double getDoubleV() { return Double.parseDouble( value ); }

	public boolean getBooleanV() { return Boolean.valueOf(value);	 }

	/**
	 * Tries the narrowest type first: "100" gives a Byte, "300" fails Byte and gives a Short, and
	 * "1.5" fails every integer type and gives a Float.
	 */
	public Number getNumberV()
	{
		try { return new Byte( value ); } catch( NumberFormatException e ) {
			try { return new Short( value ); } catch( NumberFormatException e1 ) {
				try { return new Integer( value ); } catch( NumberFormatException e2 ) {
					try { return new Long( value ); } catch( NumberFormatException e3 ) {
						try { return new Float( value ); } catch( NumberFormatException e4 ) {
							try { return new Double( value ); } catch( NumberFormatException e5 ) {
							}	
						}	
					}	
				}	
			}	
		}
		// Reached only when every parse above has failed.
		throw new NumberFormatException("invalid number");
	}

	public double[] getDoubleAr() throws GStreamException
	{
		return getDoubleAr(-1);
	}

	/**
	 * With n == -1 the array has one slot per token; otherwise extra tokens are ignored,
	 * unparsable tokens become 0 and unfilled slots NaN. For example, "1,x" with n=3 gives [1.0,
	 * 0.0, NaN]. StringTokenizer drops empty tokens, so "1,,2" counts as two.
	 */
	public double[] getDoubleAr( int n ) throws GStreamException
	{
		StringTokenizer tokenizer = new StringTokenizer( value, ",", false );
		int nToken = tokenizer.countTokens(), i;
		double ar[] = new double[ n == -1 ? nToken : n ];

		for( i=0; tokenizer.hasMoreElements() && i<ar.length; i++ )
		{
			try
				{ ar[ i ] = Double.valueOf( tokenizer.nextToken() ); }
			catch ( NoSuchElementException e) { ar[ i ] = 0; }
			catch ( NumberFormatException e) { ar[ i ] = 0; }
		}
		while (i < n)
			ar[i++] = Double.NaN;
		return ar;
	}

	public float[] getFloatAr() throws GStreamException
	{
		return getFloatAr(-1);
	}

	/**
	 * Same rules as getDoubleAr(int), with float parsing.
	 */
	public float[] getFloatAr( int n ) throws GStreamException
	{
		StringTokenizer tokenizer = new StringTokenizer( value, ",", false );
		int nToken = tokenizer.countTokens(), i;
		float ar[] = new float[ n == -1 ? nToken : n ];

		for( i=0; tokenizer.hasMoreElements() && i<ar.length; i++ )
		{
			try
				{ ar[ i ] = Float.parseFloat( tokenizer.nextToken() ); }
			catch ( NoSuchElementException e) { ar[ i ] = 0; }
			catch ( NumberFormatException e) { ar[ i ] = 0; }
		}
		while (i < n)
			ar[i++] = Float.NaN;
		return ar;
	}

	/**
	 * Parses the getStringV form of the value and reports any NumberFormatException as
	 * GStreamException.
	 */
	public int[] getIntAr() throws GStreamException
	{
		try {
			return Utility.splitStringToIntAr( getStringV(), ",");
		}
		catch ( NumberFormatException e)
		{
			throw new GStreamException( "Invalid int[]:" + getStringV() );
		}
	}

	/**
	 * A token that is not an int is parsed as a double and rounded by adding 0.5 and truncating:
	 * "2.6" gives 3 and "-2.6" gives -2. A token that is neither throws, and missing slots stay 0.
	 * n must not be negative.
	 */
	public int[] getIntAr( int n ) throws GStreamException
	{
		int ar[] = new int[ n ];
		StringTokenizer tokenizer = new StringTokenizer( value, ",", false );
		int i = 0;
		while( tokenizer.hasMoreElements() && i<n )
		{
		String token = tokenizer.nextToken();
		try
			{ ar[ i ] = Integer.parseInt( token ); }
		catch( NumberFormatException e )
		{
			try
				{ ar[ i ] = (int)( Double.parseDouble( token ) + 0.5 ); }
			catch( NumberFormatException e1 ) {
				throw new GStreamException( "Invalid int value", this );
			}
		}
		i++;
		}
		while (i < n) {
			ar[i++] = 0;
		}
		return ar;
	}

	/**
	 * Returns the bytes already decoded by QuickInputStreamReader when present. Otherwise the
	 * value is read as two uppercase hex digits per byte and must have even length: "0A" maps '0'
	 * to 0 and 'A' to 17-7=10, giving 0x0A.
	 */
	public byte[] getByteAr() throws GStreamException
	{
		if ( byteAr != null )
			return byteAr;
		String s = value;
		char[] cAr = s.toCharArray();
		int c, c1, n2 = cAr.length, n = n2/2;
		byte[] bAr = new byte[ n ];
		for (int i = 0, j = 0; i < n2;)
		{
			c1 = (c = cAr[ i++ ]) - '0';
			if ( c1 > 9 )
				c1 -= 7;
			c = cAr[ i++ ] - '0';
			if ( c > 9 )
				c -= 7;
			// The first digit is the high nibble.
			bAr[ j++ ] = (byte)((c1 << 4) | c);
		}
		return bAr;
	}

	/**
	 * Value order is x,y,width,height; missing numbers become 0.
	 */
	public Rectangle getRectangleV() throws GStreamException
	{
		int[] ar = getIntAr( 4 );
		return new Rectangle( ar[ 0 ], ar[ 1 ], ar[ 2 ], ar[ 3 ] );
	}

	/**
	 * Value order is x,y,width,height; missing numbers become NaN.
	 */
	public Rectangle2D.Double getRectangle2DV() throws GStreamException
	{
		double[] ar = getDoubleAr( 4 );
		return new Rectangle2D.Double( ar[ 0 ], ar[ 1 ], ar[ 2 ], ar[ 3 ] );
	}

	public Point getPointV() throws GStreamException
	{
		int[] ar = getIntAr( 2 );
		return new Point( ar[ 0 ], ar[ 1 ] );
	}

	public Point2D.Double getPoint2DV() throws GStreamException
	{
		double[] ar = getDoubleAr( 2 );
		return new Point2D.Double( ar[ 0 ], ar[ 1 ] );
	}

	public Point2D.Float getPoint2DFloatV() throws GStreamException
	{
		float[] ar = getFloatAr( 2 );
		return new Point2D.Float( ar[ 0 ], ar[ 1 ] );
	}

	public Dimension getDimensionV() throws GStreamException
	{
		int[] ar = getIntAr( 2 );
		return new Dimension( ar[ 0 ], ar[ 1 ] );
	}
	/**
	 * Returns the vs entry at the index of the first ks name that matches the value, ignoring
	 * case, and vs[0] when none matches; vs must be at least as long as ks.
	 */
	public int getIntProperty( int[] vs, String[] ks )
	{
		String v = getStringV();
		for ( int i = 0; i < ks.length; i++ )
			if ( ks[ i ].equalsIgnoreCase( v ) )
				return vs[ i ];
		return vs[ 0 ];
	}
	public < T extends Enum< T > > T getEnumV( Class<T> enumClass )
		throws GStreamException
	{
		return getEnumV(enumClass, null );
	}
	/**
	 * The value must match a constant name exactly. onFail can map other names to a constant. A
	 * PropagatedException from onFail goes through throwIf with GStreamException before being
	 * rethrown itself.
	 */
	public < T extends Enum< T > > T getEnumV( Class<T> enumClass, Function< String, T > onFail )
		throws GStreamException
	{
		String v = getStringV();
		try {
			return Enum.valueOf( enumClass, v );
		}
		catch (IllegalArgumentException e) {
			if ( onFail != null )
			{
				try
				{
					return onFail.apply( v );
				} catch ( Tools.Streams.PropagatedException pe ) { pe.throwIf( GStreamException.class ); throw pe; }
			}
			// With no onFail, an unknown name becomes a GStreamException.
			throw new GStreamException( e.getMessage(), e );
		}
	}
	/**
	 * Skips the current entry. If its value opens a block, lines are consumed up to the matching
	 * "}", and each inner entry recurses so nested blocks are skipped whole. For "x=A{", "b=B{",
	 * "c=2", "}", "}", the call on b consumes "c=2" and the first "}", and the outer loop stops at
	 * the second.
	 */
	public void unrecornizedKey() throws GStreamException
	{
		if ( value.endsWith("{") )
			while( ! getNextKey().equals( "}" )  )
				unrecornizedKey();
	}

	/** returns the class (or the object) used to read a sub object of class cName */
	public Object getSubObjectFor( GStreamable caller, GStreamable container, String cName ) throws GStreamException, ClassNotFoundException, InstantiationException, IllegalAccessException
	{
		return Class.forName( cName, false, ObjReader.class.getClassLoader() );
	}

	/**
	 * Only the class name of auto is used: AutoObjectReader makes a new instance by name. When the
	 * caller is itself an AutoObjectReader, its container is passed on instead.
	 */
	public void readAutoObject( GStreamable caller, GStreamable container, GStreamable.Auto auto ) throws GStreamException
	{
		AutoObjectReader adapter = new AutoObjectReader( caller instanceof AutoObjectReader ? ((AutoObjectReader)caller).getContainer() : caller, auto.getClass().getName() );
		adapter.setContainer( container );
		adapter.readFrom( this );
	}

	/**
	 * Returns false when the value does not open a block, so callers can try other handling.
	 * Otherwise the block is consumed, or skipped after a logged error, and true is returned,
	 * except for the failures that return false below.
	 */
	public boolean readSubObject( GStreamable caller, GStreamable container ) throws GStreamException
	{
		if ( container instanceof ObjReader.ContainerProxy )
			container = ((ObjReader.ContainerProxy)container).getActualContainer();
		String v = value, cName, k = key;
		if ( v.endsWith("{") )
		{
			// "Foo {" gives cName "Foo". A bare "{" lets the caller read the block itself through
			// readField(this, k), and the block is skipped if the caller declines.
			cName = v.substring( 0, v.length()-1 ).trim();
			if ( cName.length() == 0 )
			{
				if ( !caller.readField( this, k ) )
					unrecornizedKey();
				return true;
			}
			try
			{
				Object _obj;
				// The "$AUTO$_" prefix is removed from the field name, and the class is read by
				// reflection through an AutoObjectReader; if that cannot be built, the failure is
				// logged and false returned.
				if ( k.startsWith( "$AUTO$_" ) )
				{
					k = k.substring("$AUTO$_".length() );
					try {
						_obj = new AutoObjectReader( caller instanceof AutoObjectReader ? ((AutoObjectReader)caller).getContainer() : caller, cName );
					} catch ( GStreamException e ) {
						orLogger.log( Level.WARNING, "can't read auto object " + k + " of type " + value, e );
						return false;
					}
				}
				else
					_obj = getSubObjectFor( caller, container, cName );
				{
					GStreamable obj = null;
					// A Class result must implement GStreamable and is built with its no-argument
					// constructor. A non-GStreamable instance returned by getSubObjectFor gives
					// false.
					if ( _obj instanceof Class ) {
						Class objClass = (Class) _obj;
						if ( ! GStreamable.class.isAssignableFrom( objClass ) )
							throw new ClassCastException( objClass.getName() + " is not a GStreamable" );
						obj = (GStreamable)objClass.newInstance();
					} else
						obj = _obj instanceof GStreamable ? (GStreamable)_obj : null;
					if ( obj == null )
							return false;
					// The container is set before readFrom, which reads this reader's lines
					// through the closing "}".
					obj.setContainer( container );
					obj.readFrom( this );
					try {
						// Wrapper objects are unwrapped, so the caller receives the Auto object,
						// the Properties or the Map rather than the reader that built it.
						if ( obj instanceof AutoObjectReader )
							caller.readField( k, ((AutoObjectReader)obj).getObject() );
						else if ( obj instanceof GStreamable.PropertiesGStreamable )
							caller.readField( k, ((GStreamable.PropertiesGStreamable)obj).getProperties() );
						else if ( obj instanceof GStreamable.MapGStreamable )
							caller.readField( k, ((GStreamable.MapGStreamable)obj).getMap() );
						else
							caller.readField( k, obj );
					}
					catch( ClassCastException e ) {
						// A field type mismatch is only logged; the block is already consumed, so
						// parsing continues with the next entry.
						orLogger.log( Level.WARNING, "object of class " + cName + " incompatible with '" + k + "' key", e );
					}
				}
				return true;
			}
			catch( ClassNotFoundException e ) {
				// An unknown class skips its block and still returns true, so the caller does not
				// report the key again.
				orLogger.log( Level.WARNING, "class " + cName + " not found for '" + k + "' key" );
				unrecornizedKey();
				return true;
			}
			catch( InstantiationException e ) {
				orLogger.log( Level.WARNING, "error with key '" + k + "': " + e.getMessage(), e );
				unrecornizedKey();
				return true;
			}
			catch( IllegalAccessException e ) {
				// Unlike the cases above, the block is not skipped and false is returned.
				orLogger.log( Level.WARNING, "error with key '" + k, e );
				return false;
			}
		}
		else
			return false;
	}

	/**
	 * Same steps as readSubObject but returns the built object, which is still passed to
	 * readField. null covers values that are not blocks, blocks the caller reads itself, and every
	 * failure.
	 */
	public Object readAndReturnSubObject( GStreamable caller, GStreamable container ) throws GStreamException
	{
		if ( container instanceof ObjReader.ContainerProxy )
			container = ((ObjReader.ContainerProxy)container).getActualContainer();
		String v = value, cName, k = key;
		if ( v.endsWith("{") )
		{
			cName = v.substring( 0, v.length()-1 ).trim();
			if ( cName.length() == 0 )
			{
				if ( !caller.readField( this, k ) )
					unrecornizedKey();
				return null;
			}
			try
			{
				Object _obj;
				if ( k.startsWith( "$AUTO$_" ) )
				{
					k = k.substring("$AUTO$_".length() );
					try {
						_obj = new AutoObjectReader( caller instanceof AutoObjectReader ? ((AutoObjectReader)caller).getContainer() : caller, cName );
					} catch ( GStreamException e ) {
						orLogger.log( Level.WARNING, "can't read auto object " + k + " of type " + value, e );
						return null;
					}
				}
				else
					_obj = getSubObjectFor( caller, container, cName );
				{
					GStreamable obj = null;
					if ( _obj instanceof Class ) {
						Class objClass = (Class) _obj;
						if ( ! GStreamable.class.isAssignableFrom( objClass ) )
							throw new ClassCastException( objClass.getName() + " is not a GStreamable" );
						obj = (GStreamable)objClass.newInstance();
					} else
						obj = _obj instanceof GStreamable ? (GStreamable)_obj : null;
					if ( obj == null )
							return null;
					obj.setContainer( container );
					obj.readFrom( this );
					try {
						if ( obj instanceof AutoObjectReader )
							caller.readField( k, ((AutoObjectReader)obj).getObject() );
						else if ( obj instanceof GStreamable.PropertiesGStreamable )
							caller.readField( k, ((GStreamable.PropertiesGStreamable)obj).getProperties() );
						else if ( obj instanceof GStreamable.MapGStreamable )
							caller.readField( k, ((GStreamable.MapGStreamable)obj).getMap() );
						else {
							caller.readField( k, obj );
						}
					}
					catch( ClassCastException e ) {
						orLogger.log( Level.WARNING, "object of class " + cName + " incompatible with '" + k + "' key", e );
					}
					return obj;
				}
			}
			catch( ClassNotFoundException e ) {
				orLogger.log( Level.WARNING, "class " + cName + " not found for '" + k + "' key" );
				unrecornizedKey();
				return null;
			}
			catch( InstantiationException e ) {
				orLogger.log( Level.WARNING, "error with key '" + k, e );
				unrecornizedKey();
				return null;
			}
			catch( IllegalAccessException e ) {
				orLogger.log( Level.WARNING, "error with key '" + k, e );
				return null;
			}
		}
		else
			return null;
	}

	/**
	 * Used only in log messages here.
	 */
	public String getObjectClassName( Object obj )
	{
		return obj.getClass().getName();
	}

	/**
	 * Handles three key prefixes. "$GMTDATE$_name" stores a GMTDate built from the value into
	 * field name. "$UMSYM$_name" stores the result of UM.Base.forSymbolOrMakeDerived on the value.
	 * "$BYTEAR$_n_name" is not read here; the key is rewritten instead. Other keys return false.
	 */
	public boolean processSpecialSpecialSubObjectFor( GStreamable caller, GStreamable container, String key )
		throws GStreamException, ClassCastException, KeyHasChangedInProcessSpecialSpecialSubObject, Throwable
	{
		if ( key.startsWith( "$GMTDATE$_" ) ) {
			caller.readField( key.substring("$GMTDATE$_".length() ), new GMTDate( getStringV() ) );
			return true;
		}
		else if ( key.startsWith( "$BYTEAR$_" ) ) {
			// For "$BYTEAR$_4_data", p starts at 9, the next '_' is at 10, and the key becomes
			// "data"; the value stays hex text for getByteAr to decode.
			int p = "$BYTEAR$_".length();
			p = key.indexOf('_', p );
			this.key = key.substring( p+1 );
			// The new key reaches defaultReadFrom through this throwable; this.key is updated as
			// well, so readSubObject and readField see it.
			throw new KeyHasChangedInProcessSpecialSpecialSubObject( this.key );
		}
		else if ( key.startsWith( "$UMSYM$_" ) ) {
			try {
				caller.readField( key.substring("$UMSYM$_".length() ), UM.Base.forSymbolOrMakeDerived( getStringV() ) );
				return true;
			} catch ( UM.UMException e ) { throw new GStreamException( e.getMessage(), e, this );  }
		}
		else
			return false;
	}

	/**
	 * Carries the rewritten key from processSpecialSpecialSubObjectFor back to defaultReadFrom.
	 */
	protected static class KeyHasChangedInProcessSpecialSpecialSubObject extends Throwable
	{
		private final String newKey;
		public KeyHasChangedInProcessSpecialSpecialSubObject( String newKey ) {
			this.newKey = newKey;
		}
		public String getNewKey()
			{ return newKey; }
	}

	/**
	 * Reads entries up to "}". Each key is tried in order: as a special $ key, then as a
	 * sub-object, then through caller.readField; an entry nothing handles is logged and skipped.
	 * GStreamException ends the read, while other throwables are logged and the loop goes on with
	 * the next line.
	 */
	public void defaultReadFrom( GStreamable caller ) throws GStreamException
	{
		String k;
		while( ! (k = getNextKey()).equals( "}" ) )
		{
			try {
				boolean noSpecialProcessed = false;
				// An empty key makes charAt(0) throw, which the Throwable catch below logs before
				// moving on.
				try { noSpecialProcessed = (k.charAt(0) != '$' || ! processSpecialSpecialSubObjectFor(caller, caller, k)); }
				catch ( KeyHasChangedInProcessSpecialSpecialSubObject e ) { k = e.getNewKey(); noSpecialProcessed = true; }
				
				if ( noSpecialProcessed && ! readSubObject(caller, caller) && ! caller.readField(this, key)) {
					orLogger.log( Level.WARNING, "unrecornized field " + k + " for " + getObjectClassName(caller) + " object" );
					unrecornizedKey();
				}
			}
			catch( GStreamException e ) { throw e; }
			catch( ClassCastException e ) {
				orLogger.log( Level.WARNING, "class cast exception x field " + k + " for " + getObjectClassName(caller) + " object" );
				Utility.printThrowableFrom( e, null, "defaultReadFrom" );
			}
			catch( Throwable o ) {
				orLogger.log( Level.WARNING, "caught an " + getObjectClassName( o ) + " exception x field " + k + " for " + getObjectClassName(caller) + " object at line " + lineNumber, o );
			}
		}
	}

	/**
	 * Same loop as defaultReadFrom(GStreamable), but sub-objects get the given container instead
	 * of the caller.
	 */
	public void defaultReadFrom( GStreamable caller, GStreamable container ) throws GStreamException
	{
		String k;
		while ( ! (k = getNextKey()).equals( "}" ) )
		{
			try {
				boolean noSpecialProcessed = false;
				try { noSpecialProcessed = (k.charAt(0) != '$' || ! processSpecialSpecialSubObjectFor(caller, caller, k)); }
				catch ( KeyHasChangedInProcessSpecialSpecialSubObject e ) { k = e.getNewKey(); noSpecialProcessed = true; }
				
				if ( noSpecialProcessed && ! readSubObject( caller, container ) && ! caller.readField( this, k ) )
				{
					orLogger.log( Level.WARNING, "unrecornized field " + k + " for " + getObjectClassName(caller) + " object" );
					unrecornizedKey();
				}
			}
			catch( GStreamException e ) { throw e; }
			catch( ClassCastException e ) {
				orLogger.log( Level.WARNING, "class cast exception x field " + k + " for " + getObjectClassName(caller) + " object", e );
			}
			catch( Throwable o ) {
				orLogger.log( Level.WARNING, "caught an " + getObjectClassName( o ) + " exception x field " + k + " for " + getObjectClassName(caller) + " object", o );
			}
		}
	}

	public void parseSingleObject( String key, GStreamable obj ) throws GStreamException
	{
		// The next line must be exactly key={, or key with the "$AUTO$_" prefix; a class name
		// before the brace fails the check.
		nextLineAssert( key, "{" );
		obj.readFrom( this );
	}

	/**
	 * The reader is closed even when parsing throws.
	 */
	public void parseSingleObjectAndClose( String key, GStreamable obj ) throws GStreamException
	{
		try {	parseSingleObject( key, obj ); }
		finally { close(); }
	}

	/**
	 * Collects the single sub-object stored under the expected key. It acts as its own container
	 * proxy, so the object gets the supplied container, which may be null.
	 */
	final class SingleObjectReader extends GStreamable.ObjReaderAdapter implements ContainerProxy
	{
		private final String key;
		private final GStreamable container;
		public Object obj;
		public SingleObjectReader( String key, GStreamable container )
			{ this.key = key; this.container = container; }
		public SingleObjectReader( String key )
			{ this.key = key; this.container = null; }
		/**
		 * Any other key is a format error.
		 */
		public boolean readField( String key, Object obj ) throws GStreamException
		{
			if ( key.equals( this.key ) )
				this.obj = obj;
			else
				throw new GStreamException( "Invalid format: key must be " + this.key );
			return true;
		}
		public GStreamable getActualContainer() {
			return container;
		}
	}

	/** reads the fields of a GStreamable.Auto object */
	public class AutoObjectReader extends GStreamable.ObjReaderAdapter
	{
		private final Class autoClass;
		private final Object container;
		private final GStreamable.Auto auto;
		private final GStreamable.Auto.HasSpecial special;
		private final PackageObjAccessProvider poap;
		private final Field[] fAr;
		private final int nField;

		/**
		 * A class name starting with "com.valmedex.JSup.Graph$GWindow" is rewritten with its
		 * suffix kept: "com.valmedex.JSup.Graph$GWindowX" becomes "com.valmedex.JSup.GWindowX".
		 * The instance comes from the no-argument constructor, or from the provider's
		 * newInstanceOf when that constructor fails.
		 */
		public AutoObjectReader( Object container, String className ) throws GStreamException
		{
			if ( className.startsWith( "com.valmedex.JSup.Graph$GWindow" ) )
				className = "com.valmedex.JSup.GWindow" + className.substring( "com.valmedex.JSup.Graph$GWindow".length() );
			this.container = container;
			try {
				Class c = Class.forName( className, false, ObjReader.class.getClassLoader() );
				if ( ! GStreamable.Auto.class.isAssignableFrom( c ) )
					throw new GStreamException( "Class " + className + " does not implement GStreamable.Auto" );
				autoClass = c;
				// Declared and inherited fields; findField walks them in this order and takes the
				// first name that matches.
				fAr = Utility.Classes.getDeclaredAndInheritedFields( c );
				nField = fAr.length;
				PackageObjAccessProvider poapTemp;
				try {
					poapTemp = PackageObjAccessProvider.getObjAccessProviderFor( c.getPackage() );
				} catch ( ClassNotFoundException e ) {
					poapTemp = null;
				}
				poap = poapTemp;
				GStreamable.Auto autoTemp;
				try {
					try {
						autoTemp = (GStreamable.Auto)c.newInstance();
					}
					catch ( InstantiationException e ) {
						// With no provider for the package, instantiation failure becomes a
						// GStreamException.
						if ( poap == null )
							throw new InstantiationException();
						try {
							autoTemp = (GStreamable.Auto)poap.newInstanceOf( container, c, className );
						} catch ( IllegalArgumentException e2 ) {
							// An IllegalArgumentException from the provider is replaced by the
							// original InstantiationException.
							throw e;
						}
					}
					catch ( IllegalAccessException e ) {
						if ( poap == null )
							throw new InstantiationException();
						autoTemp = (GStreamable.Auto)poap.newInstanceOf( container, c, className );
					}
				} catch ( ClassCastException e ) {
					throw new GStreamException( "Class " + className + " does not implement GStreamable.Auto" );
				}
				auto = autoTemp;
				special = auto instanceof GStreamable.Auto.HasSpecial ? (GStreamable.Auto.HasSpecial)auto : null;
			}
			catch ( ClassNotFoundException e ) {
				throw new GStreamException( "ClassNotFound " + className );
			}
			catch ( InstantiationException e ) {
				throw new GStreamException( "can't instantiate an object of class " + className );
			}
			catch ( SecurityException e ) {
				throw new GStreamException( "SecurityException accessing to " + className );
			}
		}

		/**
		 * Wraps an existing object instead of creating one; the container is only stored.
		 */
		public AutoObjectReader( Object container, GStreamable.Auto dest ) throws GStreamException
		{
			this.container = container;
			Class c = dest.getClass();
			autoClass = c;
			fAr = Utility.Classes.getDeclaredAndInheritedFields( c );
			nField = fAr.length;
			PackageObjAccessProvider poapTemp;
			try {
				poapTemp = PackageObjAccessProvider.getObjAccessProviderFor( c.getPackage() );
			} catch ( ClassNotFoundException e ) {
				poapTemp = null;
			}
			poap = poapTemp;
			auto = dest;
			special = auto instanceof GStreamable.Auto.HasSpecial ? (GStreamable.Auto.HasSpecial)auto : null;
		}

		public Object getContainer()
			{ return container; }

		public GStreamable.Auto getObject()
			{ return auto; }

		@Override
		public boolean readField( String key, Object obj ) throws GStreamException
		{
			if ( special != null && special.readSpecialField( ObjReader.this, key, obj ) )
				return true;
			Field f;
			try {
				f = findField( key );
			} catch ( IllegalArgumentException e ) {
				return false;
			}
			if ( Modifier.isTransient( f.getModifiers() ) )
				return false;
			if ( poap == null )
				throw new GStreamException( "no PackageObjAccessProvider class is provided in package " + autoClass.getPackage().getName() );
			try {
				poap.setObjectField( f, auto, obj );
				return true;
			}
			catch ( IllegalAccessException e ) {
				orLogger.logMethod( Level.WARNING, "exception", e );
				throw new GStreamException( "IllegalAccessException reading field " + f.getName() + " for an object of class " + autoClass.getName() );
			}
			catch ( IllegalArgumentException e ) {
				orLogger.logMethod( Level.WARNING, "exception", e );
				throw new GStreamException( "IllegalArgumentException reading field " + f.getName() + " of type " + f.getType().getName() + " for an object of class " + autoClass.getName() );
			}
		}

		@Override
		public boolean readField( ObjReader r, String key ) throws GStreamException
		{
			if ( special != null && special.readSpecialField( ObjReader.this, key, null ) )
				return true;
			Field f;
			try {
				f = findField( key );
			} catch ( IllegalArgumentException e ) {
				return false;
			}
			if ( poap == null )
				throw new GStreamException( "no PackageObjAccessProvider class is provided in package " + autoClass.getPackage().getName() );
			Class c = f.getType();
			try {
				if ( c.isArray() ) {
					Class arC = c.getComponentType();
					if ( arC == int.class ) {
						poap.setObjectField( f, auto, r.getIntAr() );
						return true;
					}
					if ( arC == double.class ) {
						poap.setObjectField( f, auto, r.getDoubleAr() );
						return true;
					}
					if ( arC == float.class ) {
						poap.setObjectField( f, auto, r.getFloatAr() );
						return true;
					}
					if ( arC == byte.class ) {
						poap.setObjectField( f, auto, r.getByteAr() );
						return true;
					}
					throw new GStreamException( "unsupported array class " + arC.getName() + "[] for GStreamable.Auto object of class " + autoClass.getName() );
				}
				if ( c == String.class ) {
					poap.setObjectField( f, auto, r.getStringV() );
					return true;
				}
				if ( c == int.class || c == Integer.class ) {
					poap.setObjectField( f, auto, new Integer( r.getIntV() ) );
					return true;
				}
				if ( c == boolean.class || c == Boolean.class ) {
					poap.setObjectField( f, auto, new Boolean( r.getBooleanV() ) );
					return true;
				}
				if ( c == short.class || c == Short.class ) {
					// Short and byte fields are narrowed by a cast: "300" stored in a byte gives
					// 44.
					poap.setObjectField( f, auto, new Short( (short)r.getIntV() ) );
					return true;
				}
				if ( c == byte.class || c == Byte.class ) {
					poap.setObjectField( f, auto, new Byte( (byte)r.getIntV() ) );
					return true;
				}
				if ( c == float.class || c == Float.class ) {
					poap.setObjectField( f, auto, new Float( r.getFloatV() ) );
					return true;
				}
				if ( c == double.class || c == Double.class ) {
					poap.setObjectField( f, auto, new Double( r.getDoubleV() ) );
					return true;
				}
				if ( c == long.class || c == Long.class ) {
					poap.setObjectField( f, auto, new Long( r.getLongV() ) );
					return true;
				}
				if ( c == char.class || c == Character.class ) {
					poap.setObjectField( f, auto, new Character( r.getCharV() ) );
					return true;
				}
				if ( c == Number.class ) {
					poap.setObjectField( f, auto, r.getNumberV() );
					return true;
				}
				if ( c == Dimension.class ) {
					poap.setObjectField( f, auto, r.getDimensionV() );
					return true;
				}
				if ( Point.class.isAssignableFrom( c ) ) {
					poap.setObjectField( f, auto, r.getPointV() );
					return true;
				}
				if ( Point2D.Float.class.isAssignableFrom( c ) ) {
					poap.setObjectField( f, auto, r.getPoint2DFloatV() );
					return true;
				}
				if ( Point2D.class.isAssignableFrom( c ) ) {
					poap.setObjectField( f, auto, r.getPoint2DV() );
					return true;
				}
				if ( Rectangle.class.isAssignableFrom( c ) ) {
					poap.setObjectField( f, auto, r.getRectangleV() );
					return true;
				}
				if ( c.isEnum() ) {
					poap.setObjectField( f, auto, r.getEnumV( c ) );
					return true;
				}
				// Rectangle2D is the last case tried; any other type is an error.
				if ( ! Rectangle2D.class.isAssignableFrom( c ) )
					throw new GStreamException( "unsupported class " + c.getName() + " for GStreamable.Auto object of class " + autoClass.getName() );
				poap.setObjectField( f, auto, r.getRectangle2DV() );
				return true;
			}
			catch ( IllegalArgumentException e ) {
				throw new GStreamException( "IllegalArgumentException setting field " + f.getName() + " for a GStreamable.Auto object of class " + autoClass.getName(), e );
			}
			catch ( IllegalAccessException e ) {
				throw new GStreamException( "IllegalAccessException setting field " + f.getName() + " for a GStreamable.Auto object of class " + autoClass.getName(), e );
			}
		}

		/**
		 * Forwards the container to the special hook under the pseudo-key "setContainer()"; a
		 * GStreamException from it becomes an Error.
		 */
		@Override
		public void setContainer( Object container )
		{
			try {
				if ( special != null )
					special.readSpecialField( ObjReader.this, "setContainer()", container );
			} catch ( GStreamException e ) {
				throw new Error( "cought a GStreamException setting container for a GStreamable.Auto object of class " + autoClass.getName() );
			}
		}

		@Override
		public void discarded() {}

		/**
		 * Linear search by name; a missing field throws IllegalArgumentException, which both
		 * readField methods turn into false.
		 */
		private Field findField( String key ) throws IllegalArgumentException
		{
			int nf = nField;
			for ( int i = 0; i < nf; i++ )
				if ( fAr[ i ].getName().equals( key ) )
					return fAr[ i ];
			throw new IllegalArgumentException();
		}
	}

	/**
	 * The next line must carry the key, or the key with the "$AUTO$_" prefix, and a value of the
	 * form Class{; the result is null when the value does not open a block.
	 */
	public Object getSingleObject( String key ) throws GStreamException
	{
		nextLineAssert( key, null );
		SingleObjectReader adapter = new SingleObjectReader( key );
		readSubObject( adapter, adapter );
		return adapter.obj;
	}

	public Object getSingleObject( String key, GStreamable container ) throws GStreamException
	{
		nextLineAssert( key, null );
		SingleObjectReader adapter = new SingleObjectReader( key, container );
		readSubObject( adapter, adapter );
		return adapter.obj;
	}

	/**
	 * The reader is closed even when reading throws.
	 */
	public Object getSingleObjectAndClose( String key ) throws GStreamException
	{
		try { return getSingleObject( key ); }
		finally { close(); }
	}

	public Object getSingleObjectAndClose( String key, GStreamable container ) throws GStreamException
	{
		try { return getSingleObject( key, container ); }
		finally { close(); }
	}

	/** uses ElementUsageReceiver to find and handle element's usage */
	public void parseArchiveFor( ElementUsageReceiver receiver, String keyRegEx, String elementRegEx ) throws GStreamException, ElementUsageReceiver.NoMoreException
	{
		Pattern keyPattern = Pattern.compile(keyRegEx);
		Pattern elementPattern = Pattern.compile(elementRegEx);
		try
		{
			while( true ) {
				try
				{
					getNextKeyEOFException();
				} catch ( EOFException e ) { return; }
				if (keyPattern.matcher(key).find()) {
					Matcher elementMatcher = elementPattern.matcher(value);
					while (elementMatcher.find()) {
						receiver.gstreamUsedElement(key, elementMatcher);
					}
				}
			}
		} catch ( ElementUsageReceiver.NoMoreForThisArchiveException e) { return; }
	}

	/**
	 * Receives matches from parseArchiveFor; setChapter and setSubChapter are not called by that
	 * method.
	 */
	static public interface ElementUsageReceiver {
		static class NoMoreException extends Exception	{}
		static class NoMoreForThisArchiveException extends Exception	{}
		public void setChapter( Object o );
		public void setSubChapter( Object o );
		public void gstreamUsedElement( String key, Matcher elementMatcher ) throws NoMoreForThisArchiveException, NoMoreException;

		/**
		 * Stores the chapter and sub-chapter for subclasses, leaving gstreamUsedElement to them.
		 */
		public static abstract class Adapter implements ElementUsageReceiver
		{
			protected Object chapter, subChapter;
			@Override
			public void setChapter( Object chapter ) {
				this.chapter = chapter;
			}
			@Override
			public void setSubChapter( Object subChapter ) {
				this.subChapter = subChapter;
			}
		}

	}

	/**
	 * Logs under the name of the calling method, as found by Utility.getCallingMethod.
	 */
	public static synchronized void log( String msg )
	{
		orLogger.log( Level.WARNING, Utility.getCallingMethod( 0 ), msg );
	}

	/**
	 * The provider chooses the concrete reader; no object class is given.
	 */
	public static ObjReader createInstance( InputStream is )
	{
		return getObjWriterObjReaderProvider().getObjReaderFor( is, null );
	}

	public static ObjReader createInstance( Reader reader )
	{
		return getObjWriterObjReaderProvider().getObjReaderFor( reader, null );
	}

	/**
	 * The reader has no text source, so every entry comes from the iterator, which must yield each
	 * key followed by its value.
	 */
	public static ObjReader createInstance( Iterator keyValueIterator )
	{
		ObjReader r = createInstance( (Reader)null  );
		r.setKeyValueIterator(keyValueIterator);
		return r;
	}

	public static ObjReader createInstance( Iterator keyValueIterator, Class objClass )
	{
		ObjReader r = getObjWriterObjReaderProvider().getObjReaderFor( (Reader)null, objClass  );
		r.setKeyValueIterator(keyValueIterator);
		return r;
	}

	public static final ObjReader createFileInstance( File file )
		throws GStreamException
	{
		return createFileInstance( file.toString() );
	}

	public static ObjReader createFileInstance( File file, Component monitorParent, String monitorMsg )
		throws GStreamException
	{
		return createFileInstance( file.toString(), monitorParent, monitorMsg );
	}

	/**
	 * A missing file becomes GStreamException.NotFound.
	 */
	public static final ObjReader createFileInstance( String fileName )
		throws GStreamException
	{
		try {
			InputStream is = getInputStream(fileName);
			return getObjWriterObjReaderProvider().getObjReaderFor(is, null);
		} catch ( FileNotFoundException e) { throw new GStreamException.NotFound("File not found: " + fileName); }
	}

	/**
	 * The monitor's parent defaults to the active window; of the two setMillisToPopup calls, the
	 * later one, 200 ms, is in effect.
	 */
	public static ObjReader createFileInstance( String fileName, Component monitorParent, String monitorMsg )
		throws GStreamException
	{
		try {
			AFProgressMonitorInputStream is 
				= new AFProgressMonitorInputStream( monitorParent == null ? Utility.getActiveWindow() : monitorParent, monitorMsg, getInputStream(fileName) );
			is.getProgressMonitor().setMillisToPopup(1000); // 1 second
			is.getProgressMonitor().setMillisToPopup(200); // .2 second
			return getObjWriterObjReaderProvider().getObjReaderFor( is, null );
		} catch ( FileNotFoundException e) { throw new GStreamException.NotFound("I/O Exception opening input file: " + e.getMessage()); }
	}

	/**
	 * Tries the plain file first, then fileName+"_zip" through an inflater; when both are missing,
	 * the second FileNotFoundException reaches the caller.
	 */
	private static InputStream getInputStream(String fileName) throws FileNotFoundException {
		GStreamable.ObjWriterObjReaderProvider provider = getObjWriterObjReaderProvider();
		InputStream fis;
		try {
			fis = provider.getInputStreamFor(new File(fileName));
			return fis;
		} catch( FileNotFoundException e0 ) {}
		fis = provider.getInputStreamFor(new File(fileName+"_zip"));
		return new GStreamInflaterInputStream(fis);
	}

	/**
	 * True when either the plain or the "_zip" form exists.
	 */
	public static boolean fileExists( String fileName )
	{
		GStreamable.ObjWriterObjReaderProvider provider = getObjWriterObjReaderProvider();
		return provider.exists(new File(fileName+"_zip")) || provider.exists(new File(fileName));
	}

	public static boolean fileExists( File file )
	{
		GStreamable.ObjWriterObjReaderProvider provider = getObjWriterObjReaderProvider();
		return provider.exists(new File(file.getParentFile(), file.getName()+"_zip")) || provider.exists(file);
	}

	/**
	 * The non-short-circuit | attempts both deletions; the result is true if either file was
	 * removed.
	 */
	public static boolean deleteFile( String fileName )
	{
		GStreamable.ObjWriterObjReaderProvider provider = getObjWriterObjReaderProvider();
		return provider.delete(new File(fileName+"_zip")) | provider.delete(new File(fileName));
	}

	public static boolean deleteFile( File file )
	{
		GStreamable.ObjWriterObjReaderProvider provider = getObjWriterObjReaderProvider();
		return provider.delete(new File(file.getParentFile(), file.getName()+"_zip")) | provider.delete(file);
	}

	/**
	 * The "_zip" form is checked first here, unlike getInputStream; -1 means neither form exists.
	 */
	public static long getFileLastModified( String fileName )
	{
		GStreamable.ObjWriterObjReaderProvider provider = getObjWriterObjReaderProvider();
		File file = new File(fileName+"_zip");
		if ( provider.exists(file) )
			return provider.lastModified(file);
		file = new File(fileName);
		if ( provider.exists(file) )
			return provider.lastModified(file);
		return -1L;
	}

	/**
	 * Same lookup order as getFileLastModified; -1 means neither form exists.
	 */
	public static long getFileLength( String fileName )
	{
		GStreamable.ObjWriterObjReaderProvider provider = getObjWriterObjReaderProvider();
		File file = new File(fileName+"_zip");
		if ( provider.exists(file) )
			return provider.length(file);
		file = new File(fileName);
		if ( provider.exists(file) )
			return provider.length(file);
		return -1L;
	}

	/**
	 * Exposes the protected underlying stream and Inflater of InflaterInputStream.
	 */
	public static class GStreamInflaterInputStream extends InflaterInputStream
	{
		public GStreamInflaterInputStream( InputStream in )
			{ super( in ); }
		public InputStream getInputStream()
			{ return in; }
		public Inflater getInflater()
			{ return inf; }
	}

	// maps a hex digit (minus '0') to its value
	static private final byte[] charToNibble = new byte[ 'f' + 1 - '0' ];

	static {
		// The table is indexed by char minus '0' and has 'f'+1-'0' = 55 entries; entries for
		// non-hex chars stay 0, and upper and lower case give the same values.
		for (char i = '0'; i <= '9'; i++)
			charToNibble[i-'0'] = (byte)(i - '0');
		for (char i = 'A'; i <= 'F'; i++)
			charToNibble[i-'0'] = (byte)(i - 'A' + 10);
		for (char i = 'a'; i <= 'f'; i++)
			charToNibble[i-'0'] = (byte)(i - 'a' + 10);
	}

	// pool of byte buffers reused by QuickInputStreamReader instances
	private static final Vector quickInputStreamReaderByteArV = new Vector();
	/**
	 * Parses entries straight from bytes, converting slices with Utility.byteArToString. Its byte
	 * buffer is borrowed from the static pool when it is built and returned on close(). Only
	 * readNextLine is meant to be called; both read and readLine throw Error.
	 */
	private class QuickInputStreamReader extends Reader
	{
		protected final InputStream is;
		private static final int BUFFER_LEN = 8192;
		private byte[] byteBuffer;
		private int bufferIndex = 0, bufferMax = 0, lineNum = 0;
		private transient boolean skipLF;

		public QuickInputStreamReader( InputStream is )
		{
			this.is = is;
			synchronized( quickInputStreamReaderByteArV ) {
				if ( quickInputStreamReaderByteArV.size() > 0 ) {
					byteBuffer = (byte[])quickInputStreamReaderByteArV.remove( quickInputStreamReaderByteArV.size() - 1 );
				} else
					byteBuffer = new byte[BUFFER_LEN];
			}
		}

		public void close() throws IOException
		{
			is.close();
			if ( byteBuffer != null )
				quickInputStreamReaderByteArV.add( byteBuffer );
			byteBuffer = null;
		}

		/**
		 * Reads up to 8192 bytes; end of stream throws EOFException, while a zero-byte read leaves
		 * bufferMax at 0.
		 */
		private void fill() throws IOException
		{
			if ( (bufferMax = is.read( byteBuffer, 0, BUFFER_LEN)) < 0 )
				throw new EOFException();
			bufferIndex = 0;
		}

		public int read( char[] buffer, int offset, int maxlen ) throws IOException
		{
			throw new Error("bad use of read( char[], off, len)");
		}

		public String readLine() throws IOException
		{
			throw new Error("don't use");
		}

		/** reads the next key=value line into the enclosing ObjReader; a $BYTEAR$_ value is decoded from hex
		 * into byteAr. Returns true if the value contains backslash sequences to be decoded */
		public boolean readNextLine() throws IOException
		{
			// Clears the field; the local byteAr declared next shadows it until the end.
			byteAr = null;
			byte[] byteAr = null;
			int byteArSize = 0, byteArIndex = 0; 
			byte lastByteArNibble = 0;
			byte[] charToNibble = ObjReader.charToNibble;
			boolean halfByte = false;
			
			if ( bufferMax < 0 )
				throw new EOFException();
			byte[] bb = byteBuffer;
			if ( bufferIndex == bufferMax )
				fill();
			if ( bufferMax == 0 )
				throw new EOFException();
			// Consumes the LF left over when the previous line ended with CR.
			if ( skipLF ) {
				skipLF = false;
				if (bb[ bufferIndex ] == '\n')
					if ( ++bufferIndex == bufferMax )
						fill();
			}
			byte b;
			int bIdx = bufferIndex, bufferFrom = bIdx, bufferTo = bufferFrom;
			String toRet = null, key = null;
			boolean trim = true, backslashFound = false, lastWasBackslash = false;
			readLoop:
			while ( true ) {
				if ( byteArIndex == byteArSize ) {
					for ( ; bIdx < bufferMax; bIdx++ ) {
						b = bb[ bIdx ];
						// The first non-space byte marks where the key text starts.
						if ( trim && b != ' ' ) {
							toRet = null;
							bufferFrom = bIdx;
							trim = false;
						}
						if ( key == null && b == '=') {
							boolean startsWithDollar = bIdx > bufferFrom && bb[bufferFrom] == '$';
							String newStr = Utility.byteArToString(bb, bufferFrom, bIdx - bufferFrom);
							key = toRet == null ? newStr : toRet + newStr;
							toRet = null;
							bufferFrom = bIdx + 1;
							trim = false;
							backslashFound = false;
							// For "$BYTEAR$_2_d=0aFF" followed by LF, byteArSize is 2, the key
							// becomes "d", and the next four hex chars are decoded straight into
							// {0x0A, 0xFF} without building a string. Scanning then resumes for
							// the line end, and the value is "".
							if (startsWithDollar && key.startsWith( "$BYTEAR$_" )) {
								int p1 = "$BYTEAR$_".length(), p2 = key.indexOf('_', p1 );
								byteArSize = Integer.parseInt( key.substring(p1, p2) );
								key = key.substring(p2+1);
								byteAr = new byte[byteArSize];
								toRet = "";
								bIdx++;
								break;
							}
						} else if ( b == '\r' ) {
							if ( ! lastWasBackslash ) {
								skipLF = true;
								bufferTo = bIdx++;
								break readLoop;
							} else
								bb[ bIdx ] = 'r';
						} else if ( b == '\n' ) {
							if ( ! lastWasBackslash ) {
								bufferTo = bIdx++;
								break readLoop;
							} else
								bb[ bIdx ] = 'n';
						}
						if ( b == '\\' ) {
							backslashFound = true;
							lastWasBackslash = true;
						} else
							lastWasBackslash = false;
					}
				}
				if ( bIdx < bufferMax
					 && byteArIndex < byteArSize )
				{
					do {
						// Lowercase and uppercase hex both decode here; a byte below '0' or above
						// 'f' throws.
						b = charToNibble[ bb[bIdx++] - '0'];
						if ( !halfByte ) {
							lastByteArNibble = b;
							halfByte = true;
						} else {
							byteAr[ byteArIndex++ ] = (byte) ((lastByteArNibble << 4) | b);
							halfByte = false;
						}
					} while( bIdx < bufferMax && byteArIndex < byteArSize );
				} else {
					// The buffer is used up: the partial text is saved, then a refill continues
					// the line; end of input ends it with what was gathered.
					bufferTo = bIdx;
					if ( bufferMax == 0 )
						break;
					if ( byteAr == null ) {
						String newStr = Utility.byteArToString(bb, bufferFrom, bIdx - bufferFrom);
						toRet = toRet == null ? newStr : toRet + newStr;
					}
					try {
						fill(); bufferFrom = bIdx = bufferIndex;
					} catch ( EOFException e ) {
						bufferFrom = bufferTo = bIdx;
						break;
					}
				}
			}
			if ( byteAr == null ) {
				if ( bufferTo > bufferFrom ) {
					String newStr = Utility.byteArToString(bb, bufferFrom, bufferTo - bufferFrom);
					toRet = toRet == null ? newStr : toRet + newStr;
				}
			}
			lineNum++;
			if ( toRet == null )
				toRet = "";
			bufferIndex = bIdx;
			// A line with no '=' becomes the key, with an empty value.
			ObjReader.this.key = key != null ? key : toRet;
			ObjReader.this.value = key != null ? toRet : "";
			ObjReader.this.byteAr = byteAr;
			return backslashFound;
		}

		public int getLineNumber()	{
			return lineNum;
		}

		public void setLineNumber(int lineNumber) {
			this.lineNum = lineNumber;
		}
	}
}

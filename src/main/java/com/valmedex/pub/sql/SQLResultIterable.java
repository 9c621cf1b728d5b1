/*
 * Wraps a JDBC ResultSet as a single-use Iterable whose iterator moves the cursor and returns the
 * same shared row object each time, so each row must be read before advancing. addAllTo and toList
 * walk all rows once and build a separate row object per row. SQL errors during iteration are
 * logged and stored, not thrown, which ends the loop early; addAllTo rethrows the stored error
 * afterward.
 */
package com.valmedex.pub.sql;

import com.valmedex.util.AFLogger;

import java.lang.reflect.Constructor;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class SQLResultIterable<E extends SQLResultRow> implements Iterable<E>
{
	private final E element;
	private final ResultSet rs;
	private boolean iteratorCreated;
	/**
	 * Set by the iterator when rs.next() fails; plain for-each callers just see fewer rows and no
	 * exception, so this must be checked after the loop.
	 */
	private SQLException iterationError;
	

	public SQLResultIterable(ResultSet rs, E element)
	{
		this.element = element;
		this.rs = rs;
	}

	public ArrayList<E> toList() throws SQLException
	{
		ArrayList<E> list = new ArrayList<E>();
		this.addAllTo(list);
		return list;
	}

	public void addAllTo(Collection<E> collection) throws SQLException
	{
		try
		{
			@SuppressWarnings("unchecked")
			//the iterator always hands back the same element, so each row is copied into a fresh instance
			Constructor<? extends SQLResultRow> constructor = element.getClass().getConstructor(ResultSet.class);
			for (E elem : this)
			{
				collection.add( (E)constructor.newInstance(elem.getMemoryCopyOfRS() ) ); 
			}
			if (iterationError != null) throw iterationError;
		}
		catch (SQLException e)
		{
			//propagate SQLExceptions - iterator swallows them
			throw e;
		}
		catch (Throwable e)
		{
			throw new Error(e);
		}
	}

	public synchronized Iterator<E> iterator()
	{
		//the result set can only be walked once
		if ( iteratorCreated ) throw new Error("called twice");
		iteratorCreated=true;
		return new ResultIterator();
	}

	public void close() throws SQLException
	{
		rs.close();
	}

	public ResultSet getResultSet() { return rs; }

	private class ResultIterator implements Iterator<E>
	{
		private boolean lookedForNext = false;
		private boolean hasNext = false;

		public boolean hasNext()
		{
			// Caching the answer lets hasNext be called repeatedly without skipping rows; next
			// clears the flag so the following hasNext advances the cursor.
			if (!lookedForNext)
			{
				try
				{
					hasNext = rs.next();
				}
				catch (SQLException e)
				{
					AFLogger.genericExceptionLog( e);
					iterationError = e;
					hasNext = false;
				}
				lookedForNext = true;
			}
			return hasNext;
		}

		public E next()
		{
			if (!hasNext()) throw new NoSuchElementException();
			lookedForNext = false;
			return element;
		}

		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}
}

package com.selnotia.data;

import com.selnotia.util.CopyInfo;
import com.selnotia.util.XlsException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the rows of a source for the listeners of a query.
 */
public class RowSet
{
	private RowSource source;
	private final List<RowListener> listeners = new ArrayList<RowListener>();

	public RowSet(RowSource source)
	{
		this.source = source;
	}

	public RowSource getSource()
	{
		return this.source;
	}

	public void addListener(RowListener listener)
	{
		if (!this.listeners.contains(listener))
			this.listeners.add(listener);
	}

	public List<RowListener> getListeners()
	{
		return this.listeners;
	}

	/**
	 * Moves to the next row of the source and hands it to the listeners; false when there is none.
	 */
	public boolean advance() throws SQLException, XlsException
	{
		if (this.source == null || !this.source.next())
			return false;
		for (RowListener listener : this.listeners) {
			if (listener instanceof ParameterKind)
				((ParameterKind) listener).load(this.source);
		}
		return true;
	}

	/**
	 * Shares the source of other; the listeners stay.
	 */
	public void copy(RowSet other, CopyInfo copyInfo)
	{
		this.source = other.source;
	}
}

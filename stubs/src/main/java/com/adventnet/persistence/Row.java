package com.adventnet.persistence;

import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Stand-in for the host's table row: column values by name (ignoring case), and what is needed
 * to write it back: whether it was read from the database and which columns were set since.
 */
public class Row
{
	private final String tableName;
	private final TreeMap<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	// Columns set since the row was read; for a new row, every column set
	private final Set<String> changedColumns = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
	private boolean fromDatabase;

	public Row(String tableName)
	{
		this.tableName = tableName;
	}

	public String getTableName()
	{
		return tableName;
	}

	public void set(String column, Object value)
	{
		values.put(column, value);
		changedColumns.add(column);
	}

	public Object get(String column)
	{
		return values.get(column);
	}

	public String getString(String column)
	{
		Object value = values.get(column);
		return value == null ? null : value.toString();
	}

	public Long getLong(String column)
	{
		Object value = values.get(column);
		return value == null ? null : ((Number) value).longValue();
	}

	public boolean isFromDatabase()
	{
		return fromDatabase;
	}

	public Set<String> getChangedColumns()
	{
		return changedColumns;
	}

	/**
	 * Marks the row as matching what the database holds: read from it, with nothing set since.
	 */
	public void markStored()
	{
		fromDatabase = true;
		changedColumns.clear();
	}
}

package com.adventnet.db.persistence.metadata;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the host's table definition: the table's columns (by name, ignoring case) and its
 * primary key.
 */
public class TableDefinition
{
	private final Map<String, ColumnDefinition> columns = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final PrimaryKeyDefinition primaryKey;

	public TableDefinition(Map<String, ColumnDefinition> columns, PrimaryKeyDefinition primaryKey)
	{
		this.columns.putAll(columns);
		this.primaryKey = primaryKey;
	}

	public boolean hasColumn(String columnName)
	{
		return columns.containsKey(columnName);
	}

	public ColumnDefinition getColumnDefinitionByName(String columnName)
	{
		return columns.get(columnName);
	}

	public PrimaryKeyDefinition getPrimaryKey()
	{
		return primaryKey;
	}
}

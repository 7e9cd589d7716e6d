package com.adventnet.db.persistence.metadata;

import java.util.List;

/**
 * Stand-in for the host's primary key definition: the key's columns in key order.
 */
public class PrimaryKeyDefinition
{
	private final List<String> columnList;

	public PrimaryKeyDefinition(List<String> columnList)
	{
		this.columnList = columnList;
	}

	public List<String> getColumnList()
	{
		return columnList;
	}
}

package com.adventnet.db.persistence.metadata;

/**
 * Stand-in for the host's column definition: the column's data type name (CHAR, NCHAR, BIGINT, ...).
 */
public class ColumnDefinition
{
	private final String dataType;

	public ColumnDefinition(String dataType)
	{
		this.dataType = dataType;
	}

	public String getDataType()
	{
		return dataType;
	}
}

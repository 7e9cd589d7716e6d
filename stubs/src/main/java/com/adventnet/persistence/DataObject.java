package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the host's data object: rows of one or more tables, read or to be written together.
 */
public class DataObject
{
	private final List<Row> rows = new ArrayList<>();

	public void addRow(Row row)
	{
		rows.add(row);
	}

	public Iterator<Row> getRows()
	{
		return rows.iterator();
	}

	public Iterator<Row> getRows(String tableName)
	{
		List<Row> tableRows = new ArrayList<>();
		for (Row row : rows)
		{
			if (row.getTableName().equalsIgnoreCase(tableName))
			{
				tableRows.add(row);
			}
		}
		return tableRows.iterator();
	}

	/**
	 * The first row of the table that meets the criteria (any row for null criteria), or null.
	 */
	public Row getRow(String tableName, Criteria criteria)
	{
		for (Iterator<Row> tableRows = getRows(tableName); tableRows.hasNext();)
		{
			Row row = tableRows.next();
			if (criteria == null || criteria.matches(row))
			{
				return row;
			}
		}
		return null;
	}

	public Row getFirstRow(String tableName)
	{
		return getRow(tableName, null);
	}
}

package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the host's select query implementation (see SelectQuery).
 */
public class SelectQueryImpl implements SelectQuery
{
	private final Table baseTable;
	private final List<Column> selectColumns = new ArrayList<>();
	// Marked by removeSelectColumn; Column keeps identity equality, so this is a set of instances
	private final Set<Column> removedColumns = new HashSet<>();
	private final List<Join> joins = new ArrayList<>();
	private Criteria criteria;

	public SelectQueryImpl(Table baseTable)
	{
		this.baseTable = baseTable;
	}

	public void addSelectColumn(Column column)
	{
		selectColumns.add(column);
	}

	public List<Column> getSelectColumns()
	{
		return selectColumns;
	}

	public void removeSelectColumn(Column column)
	{
		removedColumns.add(column);
	}

	public boolean isColumnRemoved(Column column)
	{
		return removedColumns.contains(column);
	}

	public void processRemoveColumns()
	{
		selectColumns.removeAll(removedColumns);
		removedColumns.clear();
	}

	public void setCriteria(Criteria criteria)
	{
		this.criteria = criteria;
	}

	public Criteria getCriteria()
	{
		return criteria;
	}

	public void addJoin(Join join)
	{
		joins.add(join);
	}

	public List<Join> getJoins()
	{
		return joins;
	}

	public Table getBaseTable()
	{
		return baseTable;
	}
}
